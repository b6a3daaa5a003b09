/*
 * Tests FuelRequestActivity on top of a signed-in session. The @Before signs in through a separate
 * MainActivity and grants camera and fine location. Each test then builds the fuel screen fresh.
 * One test checks that typed text survives recreation and that submit flags only the missing
 * amount. The other fills the form, answers the camera request, feeds a GPS fix and checks that
 * the request is queued in the Outbox under the stored session's scope.
 */
package com.aldeza.inspection

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FuelTest {
    /**
     * Signing in stores the session that the fuel screen and the Outbox lookup read later;
     * permissions are granted on the shared application, so activities started afterwards see
     * them.
     */
    @Before fun signIn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.openWorkspace()
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @Test fun draftSurvivesRecreationAndAnEmptyAmountIsRefused() {
        val controller = Robolectric.buildActivity(FuelRequestActivity::class.java).setup()
        controller.get().field("Station").setText("Shell Westlands")
        // recreate replaces the activity instance, so controller.get() must be called again rather
        // than reusing the earlier reference.
        controller.recreate()
        val activity = controller.get()
        assertEquals("Shell Westlands", activity.field("Station").text.toString())
        activity.click("Submit")
        assertEquals("Enter the amount.", activity.field("Amount").error)
        // Station was filled, so it has no error; only the empty amount is refused.
        assertEquals(null, activity.field("Station").error)
    }

    @Test fun filledRequestWithGpsTaggedPhotoIsQueued() {
        val activity = Robolectric.buildActivity(FuelRequestActivity::class.java).setup().get()
        activity.field("Station").setText("Total Karen")
        activity.field("Amount").setText("4,500.50")
        activity.field("Odometer").setText("120345")
        activity.click("Dashboard photo")
        val request = shadowOf(activity).nextStartedActivityForResult
        // The photo path is read from the activity's draft under "pending_photo", which only
        // exists once the camera request has been started; the test writes 2048 bytes there itself
        // because no camera app runs, and mkdirs creates the folder the activity named.
        File(activity.draft.getValue("pending_photo")).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(2048) { 7 })
        // The result carries an empty Intent because the photo is already in the file the activity
        // chose.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        // A fresh fix with 12 m accuracy is pushed through the shadow location manager; the wait
        // below needs photo and GPS reported together in one label.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = -1.3; longitude = 36.7; accuracy = 12f; time = System.currentTimeMillis() }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        waitFor { "Photo saved · GPS saved" in activity.texts() }
        activity.click("Submit")
        // Finishing after submit shows the activity closed itself once the request was queued.
        assertTrue(activity.isFinishing)
        // single() fails if anything other than exactly one item is pending for this scope.
        val queued = Outbox(activity).use { it.pending(SessionVault(activity).read()!!.scope) }.single()
        assertTrue(queued.payload.contains("\"kind\":\"fuel_request\""))
        // The amount is kept as the typed string with its comma, not turned into a number.
        assertTrue(queued.payload.contains("\"amount\":\"4,500.50\""))
        assertEquals(2048L, queued.media.single().size)
    }
}
