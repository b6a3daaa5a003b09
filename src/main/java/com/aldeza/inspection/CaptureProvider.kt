/*
 * Serves camera capture files from filesDir/camera through a content provider under the package's
 * ".capture" authority. Every operation resolves its URI through file(), which rejects other
 * authorities and any path other than a single 36-character name of lowercase hex or hyphens
 * ending in .jpg or .mp4. Query, type lookup and open are supported, while insert, delete and
 * update throw.
 */
package com.aldeza.inspection

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

class CaptureProvider : ContentProvider() {
    private fun file(uri: Uri): File {
        if (uri.authority != "${requireNotNull(context).packageName}.capture") error("Invalid capture authority")
        val name = uri.lastPathSegment ?: error("Missing capture file")
        // Only a single UUID-named jpg or mp4 segment is accepted.
        if (!Regex("[0-9a-f-]{36}\\.(jpg|mp4)").matches(name) || uri.pathSegments.size != 1)
            error("Invalid capture path")
        // The directory is created on each lookup, so opening a file for writing works before any
        // capture exists.
        val directory = File(requireNotNull(context).filesDir, "camera").apply { mkdirs() }
        return File(directory, name)
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val target = file(uri)
        // With no projection, the row holds the display name and byte size, and any other
        // requested column gets null. A missing file reports size 0 because File.length returns 0.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { when (it) {
                OpenableColumns.DISPLAY_NAME -> target.name
                OpenableColumns.SIZE -> target.length()
                else -> null
            } })
        }
    }
    override fun getType(uri: Uri) = if (file(uri).extension == "mp4") "video/mp4" else "image/jpeg"

    /**
     * "w" and "wt" truncate, "rw" creates the file but keeps existing bytes, and any other mode,
     * such as "wa", throws.
     */
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), when (mode) {
            "r" -> ParcelFileDescriptor.MODE_READ_ONLY
            "w", "wt" -> ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
            "rw" -> ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE
            else -> error("Unsupported capture mode")
        })

    override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
        throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?) = throw UnsupportedOperationException()
}
