/*
 * Exercises the upload path from the Outbox through sync. enqueue writes an evidence file, builds
 * an inspection payload whose evidence entry carries id, size and hash, and queues it. The first
 * test runs FleetSyncJob with a stale access token; it expects a refreshed token saved back, the
 * verified original deleted and a missing original failing on its own. The second pre-uploads the
 * first chunk to check that upload resumes there, and that a wrong claimed hash fails only its own
 * capture. Results are read through the Outbox's counts and activity log.
 */
package com.aldeza.inspection

import android.app.job.JobParameters
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * With null bytes no file is written, but the media still records the size and hash of "gone",
     * so the item points at a missing file; claimedSha changes only the payload's hash, not the
     * LocalMedia's.
     */
    private fun enqueue(scope: Scope, bytes: ByteArray?, claimedSha: String? = null): QueuedCapture {
        val id = UUID.randomUUID().toString()
        val file = File(activity.filesDir, "evidence/${scope.company}/${scope.driver}/$id.jpg").apply { parentFile!!.mkdirs() }
        val content = bytes ?: "gone".toByteArray()
        if (bytes != null) file.writeBytes(bytes)
        val sha = sha256Hex(content)
        val media = LocalMedia(id, file.path, content.size.toLong(), sha)
        val payload = JSONObject().put("kind", "inspection").put("client_id", id)
            .put("evidence", JSONArray().put(JSONObject().put("id", id).put("size", media.size).put("sha256", claimedSha ?: sha)))
        return QueuedCapture(id, scope, payload.toString(), listOf(media)).also { capture -> Outbox(activity).use { it.enqueue(capture) } }
    }

    @Test fun syncJobUploadsWithRefreshedTokenRemovesVerifiedOriginalsAndFailsOnlyTheMissingOne() {
        activity.openWorkspace()
        val vault = SessionVault(activity)
        val session = vault.read()!!
        // Saving "stale" as the access token makes the job refresh it; the check below then shows
        // the new token was saved back through the vault.
        vault.save(SERVER, session.copy(access = "stale"))
        // CHUNK_SIZE + 10 bytes forces two chunks, the second of 10 bytes.
        val kept = File(enqueue(session.scope, ByteArray(SyncEngine.CHUNK_SIZE + 10) { it.toByte() }).media.single().path)
        enqueue(session.scope, null)
        val job = Robolectric.buildService(FleetSyncJob::class.java).create().get()
        // JobParameters is built through its widest constructor by reflection, with 0 for ints,
        // false for booleans and null for everything else.
        val start = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        job.onStartJob(start.newInstance(*start.parameterTypes.map { if (it == Int::class.java) 0 else if (it == Boolean::class.java) false else null }.toTypedArray()) as JobParameters)
        // Waits until the shadow reports that the job called jobFinished.
        waitFor { shadowOf(job).isJobFinished }
        assertNotEquals("stale", vault.read()!!.access)
        assertFalse(kept.exists())
        val counts = Outbox(activity).use { it.counts(session.scope) }
        // One capture was uploaded and cleaned, the other failed; counts are keyed by state name.
        assertEquals(mapOf("CLEANED" to 1, "FAILED" to 1), counts)
        assertTrue(Outbox(activity).use { it.activity(session.scope) }.contains("FAILED: Local original is missing"))
    }

    @Test fun uploadResumesFromTheServerOffsetAndAMismatchedReceiptFailsOnlyItsCapture() {
        activity.openWorkspace()
        val vault = SessionVault(activity)
        val session = vault.read()!!
        // Two full chunks plus 5 bytes; the first chunk is sent directly at offset 0, so sync has
        // to continue from the server's offset.
        val bytes = ByteArray(SyncEngine.CHUNK_SIZE * 2 + 5) { (it % 7).toByte() }
        val resumed = enqueue(session.scope, bytes)
        val api = vault.api(session)
        api.create(resumed.payload)
        api.chunk(resumed.id, 0, bytes.copyOf(SyncEngine.CHUNK_SIZE))
        // The claimed hash differs from the real hash of "photo", so the server's receipt cannot
        // match it.
        enqueue(session.scope, "photo".toByteArray(), claimedSha = "0".repeat(64))
        // Runs the same sync directly, without scheduling the job.
        FleetSync.run(activity) { false }
        assertEquals(mapOf("CLEANED" to 1, "FAILED" to 1), Outbox(activity).use { it.counts(session.scope) })
        assertTrue(Outbox(activity).use { it.activity(session.scope) }.contains("Media receipt does not match the original"))
    }
}
