/*
 * Holds one local media item's id, path, size and SHA-256 digest.
 */
package com.aldeza.inspection

data class LocalMedia(
    val id: String,
    val path: String,
    val size: Long,
    val sha256: String,
)
