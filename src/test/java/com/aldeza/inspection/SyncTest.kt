package com.aldeza.inspection

import java.io.File
import java.security.MessageDigest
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

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun enqueue(scope: Scope, bytes: ByteArray?): File {
        val id = UUID.randomUUID().toString()
        val file = File(activity.filesDir, "evidence/${scope.company}/${scope.driver}/$id.jpg").apply { parentFile!!.mkdirs() }
        val content = bytes ?: "gone".toByteArray()
        if (bytes != null) file.writeBytes(bytes)
        val sha = MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02x".format(it) }
        val media = LocalMedia(id, file.path, content.size.toLong(), sha)
        val payload = JSONObject().put("kind", "inspection").put("client_id", id)
            .put("evidence", JSONArray().put(JSONObject().put("id", id).put("size", media.size).put("sha256", sha)))
        Outbox(activity).use { it.enqueue(QueuedCapture(id, scope, payload.toString(), listOf(media))) }
        return file
    }

    @Test fun syncUploadsWithRefreshedTokenRemovesVerifiedOriginalsAndFailsOnlyTheMissingOne() {
        activity.signIn()
        waitFor { "Toyota Hilux KDA 123A" in activity.texts() }
        val vault = SessionVault(activity)
        val session = vault.read()!!
        vault.save(SERVER, session.copy(access = "stale"))
        val kept = enqueue(session.scope, ByteArray(SyncEngine.CHUNK_SIZE + 10) { it.toByte() })
        enqueue(session.scope, null)
        FleetSync.run(activity) { false }
        assertNotEquals("stale", vault.read()!!.access)
        assertFalse(kept.exists())
        val counts = Outbox(activity).use { it.counts(session.scope) }
        assertEquals(mapOf("CLEANED" to 1, "FAILED" to 1), counts)
        assertTrue(Outbox(activity).use { it.activity(session.scope) }.contains("FAILED: Local original is missing"))
    }
}
