/*
 * Reads up to count bytes at offset from a local file; null when the file is missing.
 */
package com.aldeza.inspection

import java.io.File
import java.io.RandomAccessFile

class FileMediaReader : MediaReader {
    override fun read(path: String, offset: Long, count: Int): ByteArray? {
        if (!File(path).isFile) return null
        return RandomAccessFile(path, "r").use { file ->
            file.seek(offset)
            val bytes = ByteArray(count)
            var read = 0
            while (read < count) { val n = file.read(bytes, read, count - read); if (n < 0) break; read += n }
            bytes.copyOf(read)
        }
    }
}
