/*
 * Value record of a media item's id, received value, completion flag, size and SHA-256 string.
 */
package com.aldeza.inspection

data class MediaReceipt(
    val id: String,
    val received: Long,
    val complete: Boolean,
    val size: Long,
    val sha256: String,
)
