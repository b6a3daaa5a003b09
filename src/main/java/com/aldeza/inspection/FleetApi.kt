package com.aldeza.inspection

interface FleetApi { fun create(payload: String): CaptureReceipt; fun media(recordId: String): List<MediaReceipt>; fun chunk(id: String, offset: Long, bytes: ByteArray): MediaReceipt; fun complete(id: String): MediaReceipt; fun confirm(recordId: String): CaptureReceipt }
