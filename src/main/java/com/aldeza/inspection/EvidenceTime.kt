package com.aldeza.inspection

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

fun evidenceLocalTime(value: String, zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): String =
    runCatching {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", locale)
            .withZone(zone)
            .format(Instant.parse(value))
    }.getOrDefault("Capture time unavailable")

fun canCaptureWithLocation(permission: Boolean, services: Boolean, source: String): Boolean =
    permission && services && source == "device_gps"
