/*
 * Tests the inspection capture screen. openInspection signs in, grants camera and location,
 * enables the GPS provider and opens a new inspection. capture answers one camera request for a
 * section by writing the given text into the file the activity named, then pushes a GPS fix. The
 * first test checks that a saved capture shows on screen, that removing it deletes the file and
 * restores the capture button, and that an address can be saved after leaving. The second checks
 * that submission is refused until every required section has evidence, and that a retake replaces
 * the earlier FRONT entry in the queued payload.
 */
package com.aldeza.inspection

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class InspectionTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Nine titles, one per section, with the walk-around video first; the second test relies on
     * both this order and this count.
     */
    private val titles = listOf("Walk-around video", "Front", "Rear", "Left side", "Right side", "Interior", "Dashboard & odometer", "Tyres", "Engine")

    private fun openInspection() {
        activity.openWorkspace()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = activity.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        activity.click("New inspection")
    }

    /** Captures a section, or retakes it through its More actions menu when it already holds evidence. */
    private fun capture(title: String, content: String = title) {
        // Menu item index 1 is taken to be the retake entry, so reordering that dialog breaks this
        // helper.
        activity.views().firstOrNull { it.contentDescription == "Capture $title" || it.contentDescription == "Record $title" }?.performClick()
            ?: run { activity.views().first { it.contentDescription == "More actions for $title" }.performClick(); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1) }
        val request = shadowOf(activity).nextStartedActivityForResult
        // The name comes from the EXTRA_OUTPUT Uri's last path segment and the file is written
        // under filesDir/camera, so the test's text takes the place of the camera's picture;
        // hashes of known strings can then be checked.
        val name = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!.lastPathSegment!!
        File(activity.filesDir, "camera/$name").apply { parentFile!!.mkdirs() }.writeBytes(content.toByteArray())
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = -1.29; longitude = 36.82; accuracy = 5f; time = System.currentTimeMillis() }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // The condition is always true, so this idles the main looper once and lets the posted
        // result and fix reach the screen.
        waitFor { true }
    }

    @Test fun capturedEvidenceIsSavedWithGpsAndRemovable() {
        openInspection()
        val list = activity.views().single { it is EvidenceChecklist }
        (list.parent as ViewGroup).run { removeView(list); addView(list) }
        capture("Front")
        assertTrue("Saved · GPS saved" in activity.texts())
        // Evidence sits under evidence/ACME/driver1, the company and driver from sign-in; single()
        // also proves only one file was kept.
        val file = File(activity.filesDir, "evidence/ACME/driver1").listFiles()!!.single()
        // The evidence id is the file name without its extension.
        activity.removeDraftEvidence(file.nameWithoutExtension)
        assertFalse(file.exists())
        assertFalse("Saved · GPS saved" in activity.texts())
        assertTrue(activity.views().any { it.contentDescription == "Capture Front" })
        capture("Rear")
        activity.click("Back")
        // After Back, an address is saved for the Rear capture; the test only checks that the
        // screen still shows New inspection afterwards.
        activity.saveEvidenceAddress(File(activity.filesDir, "evidence/ACME/driver1").listFiles()!!.single().nameWithoutExtension, "Kenyatta Avenue")
        assertTrue("New inspection" in activity.texts())
    }

    @Test fun inspectionIsSubmittedOnlyWithEveryRequiredSection() {
        openInspection()
        // drop(1) leaves out the walk-around video, so the submit below must be refused and must
        // name WALK_AROUND.
        titles.drop(1).forEach(::capture)
        activity.click("Review")
        activity.click("Submit inspection")
        assertTrue(activity.texts().any { it == "Still required: WALK_AROUND" })
        activity.click("Back")
        capture(titles[0])
        // The retake writes different text, so its hash differs from the first Front capture.
        capture("Front", "Front retaken")
        activity.click("Review")
        activity.click("Submit inspection")
        val queued = Outbox(activity).use { it.pending(SessionVault(activity).read()!!.scope) }.single()
        // Nine media for nine sections shows the retake replaced the old Front file rather than
        // adding one.
        assertEquals(9, queued.media.size)
        val front = JSONObject(queued.payload).getJSONArray("evidence").let { all -> (0 until all.length()).map(all::getJSONObject) }.filter { it.optString("section") == "FRONT" }
        // Exactly one FRONT entry is left, and it carries the hash of the retaken content.
        assertEquals(listOf(sha256Hex("Front retaken".toByteArray())), front.map { it.getString("sha256") })
        assertTrue(queued.payload.contains("\"kind\":\"inspection\""))
        assertTrue("New inspection" in activity.texts())
    }
}
