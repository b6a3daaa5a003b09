/*
 * Uploads one scope's pending captures to FleetApi and records each outcome in CaptureStore. For
 * each capture it creates the server record and fetches the media receipts. It then sends each
 * file in chunks from the server's received offset, asks the server to verify it, and confirms the
 * record before marking it confirmed locally. Every receipt is checked against the local file's
 * id, size and SHA-256, and a mismatch fails only that capture.
 */
package com.aldeza.inspection

class SyncEngine(private val store: CaptureStore, private val reader: MediaReader, private val progress: (SyncProgress) -> Unit = {}) {
    fun sync(scope: Scope, api: FleetApi, shouldStop: () -> Boolean = { false }): Int {
        var synced = 0
        val pending = store.pending(scope).filter { it.scope == scope }
        pending.forEachIndexed { index, capture ->
            if (shouldStop()) return synced
            if (capture.scope != scope) return@forEachIndexed
            try {
                progress(SyncProgress("Saving record", index + 1, pending.size))
                val receipt = api.create(capture.payload)
                check(receipt.clientId == capture.id && receipt.id.isNotBlank()) { "Capture receipt does not match this draft" }
                store.metadataReceived(scope, capture.id, receipt.id)
                val serverMedia = api.media(receipt.id).associateBy { it.id }
                capture.media.forEachIndexed { mediaIndex, file ->
                    val upload = serverMedia[file.id] ?: error("Missing evidence receipt")
                    validate(file, upload)
                    progress(SyncProgress("Uploading evidence", index + 1, pending.size, mediaIndex + 1, capture.media.size, upload.received, file.size))
                    // Resume from the offset the server has already received.
                    var offset = upload.received
                    // A file the server already holds completely skips both chunking and the
                    // complete call, moving on to the next file.
                    if (upload.complete) return@forEachIndexed
                    // Resuming needs a chunk-aligned offset or a finished file: with 1 MiB chunks,
                    // 1048576 passes and 1000 throws.
                    check(offset == file.size || offset % CHUNK_SIZE == 0L) { "Invalid server upload offset" }
                    while (offset < file.size) {
                        if (shouldStop()) return synced
                        // A 2621440-byte file sent from offset 0 goes as 1048576, 1048576, then
                        // 524288 bytes.
                        val next = minOf(CHUNK_SIZE.toLong(), file.size - offset).toInt()
                        val bytes = reader.read(file.path, offset, next) ?: error("Local original is missing; retain the draft")
                        check(bytes.size == next) { "Local original is truncated; retain the draft" }
                        val chunk = api.chunk(file.id, offset, bytes)
                        validate(file, chunk)
                        // The server must advance by exactly the bytes sent, which keeps offsets
                        // aligned for a later resume.
                        check(chunk.received == offset + next) { "Unexpected upload receipt" }
                        offset = chunk.received
                        progress(SyncProgress("Uploading evidence", index + 1, pending.size, mediaIndex + 1, capture.media.size, offset, file.size))
                    }
                    progress(SyncProgress("Verifying evidence", index + 1, pending.size, mediaIndex + 1, capture.media.size, file.size, file.size))
                    val complete = api.complete(file.id)
                    validate(file, complete)
                    check(complete.complete) { "Media verification is incomplete" }
                }
                if (shouldStop()) return synced
                // Records without media are confirmed locally with no server confirm call.
                if (capture.media.isEmpty()) {
                    store.confirmed(scope, capture.id)
                } else {
                    progress(SyncProgress("Confirming record", index + 1, pending.size))
                    val confirmed = api.confirm(receipt.id)
                    // Local confirmation waits until the server says the originals are safe to
                    // delete.
                    check(confirmed.id == receipt.id && confirmed.clientId == capture.id && confirmed.safeToDelete) { "Keep local originals until confirmation" }
                    store.confirmed(scope, capture.id)
                }
                synced++
                progress(SyncProgress("Record synced", index + 1, pending.size))
            } catch (exception: Exception) {
                // Any exception, including a failed check, marks only this capture failed, and the
                // loop goes on to the next capture.
                store.failed(scope, capture.id, exception.message ?: "Sync failed; retain local originals")
                progress(SyncProgress("Record needs retry", index + 1, pending.size))
            }
        }
        return synced
    }


    // Throws unless the receipt names the same file with equal size and hash, its received count
    // lies within 0 and the size, and a complete receipt covers the whole file.
    private fun validate(file: LocalMedia, receipt: MediaReceipt) {
        check(receipt.id == file.id && receipt.size == file.size && receipt.sha256 == file.sha256) { "Media receipt does not match the original" }
        check(receipt.received in 0..file.size) { "Invalid media offset" }
        if (receipt.complete) check(receipt.received == file.size) { "Incomplete media cannot be marked verified" }
    }


    companion object { const val CHUNK_SIZE = 1024 * 1024 }
}

fun verifiedForRemoval(file: LocalMedia, receipt: MediaReceipt?) =
// Local removal requires an acknowledged whole-file checksum for its exact object.
    receipt != null && receipt.id == file.id && receipt.complete && receipt.received == file.size && receipt.size == file.size && receipt.sha256 == file.sha256
