package com.aldeza.inspection

import android.content.Context
import android.location.Geocoder
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object EvidencePlace {
    fun lookup(context: Context, point: JSONObject): String? {
        if (point.optString("source") != "device_gps" || !Geocoder.isPresent()) return null
        val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "evidence-place").apply { isDaemon = true } }
        return try {
            executor.submit(Callable {
                Geocoder(context.applicationContext, Locale.getDefault())
                    .getFromLocation(point.getDouble("latitude"), point.getDouble("longitude"), 1)
                    ?.firstOrNull()
                    ?.getAddressLine(0)
                    ?.trim()
                    ?.take(1_000)
                    ?.takeIf(String::isNotBlank)
            }).get(5, TimeUnit.SECONDS)
        } catch (e: Exception) { null } finally { executor.shutdownNow() }
    }
}
