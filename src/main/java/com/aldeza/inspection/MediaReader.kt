/*
 * Reads a range of bytes at a path, starting at an offset.
 */
package com.aldeza.inspection

import java.io.IOException

interface MediaReader {
    /**
     * Callers must handle both a null result and an IOException.
     */
    @Throws(IOException::class)
    fun read(
        path: String,
        offset: Long,
        count: Int,
    ): ByteArray?
}
