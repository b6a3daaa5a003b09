/*
 * Drives MainActivity's applicant flow through the screen against SERVER. The start helper opens
 * the application form, fills it and presses the button named by operation. Each test then waits
 * for the text the activity shows once its background call returns. The first test walks register,
 * profile save, a document upload answered through a faked activity result, and submission. The
 * second checks the on-screen message for an unknown fleet code and ApplicantApi's own message for
 * a rejected token.
 */
package com.aldeza.inspection

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApplicantTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * "Apply to drive" is clicked before any field is filled, so the lookups below search the
     * screen that click leads to; operation is the label of the button that sends the form, such
     * as "Register".
     */
    private fun start(fleet: String, email: String, password: String, operation: String) {
        activity.click("Apply to drive")
        activity.field("Server URL").setText(SERVER)
        activity.field("Fleet code").setText(fleet)
        activity.field("Email").setText(email)
        activity.field("Password").setText(password)
        activity.click(operation)
    }

    @Test fun registerSaveProfileUploadAndSubmit() {
        // A random address means each run registers an email that was not used before.
        start("ACME", "${UUID.randomUUID()}@example.com", "pass1234", "Register")
        waitFor { "Your application" in activity.texts() }
        activity.field("Full name").setText("Jane Wanjiru")
        activity.field("Phone").setText("+254700000001")
        activity.click("Save profile")
        waitFor { "Profile saved" in activity.texts() }
        assertEquals("Jane Wanjiru", activity.field("Full name").text.toString())
        activity.click("Upload document")
        // The upload starts an activity for a result; the test takes that request and answers it
        // with a file Uri to a 3000-byte licence.pdf in the cache folder, as a user's pick would.
        val request = shadowOf(activity).nextStartedActivityForResult
        val licence = File(activity.cacheDir, "licence.pdf").apply { writeBytes(ByteArray(3000) { 1 }) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(licence)))
        waitFor { "Document uploaded" in activity.texts() }
        activity.click("Submit application")
        waitFor { "Application submitted" in activity.texts() }
        // Only checks that the status moved off DRAFT, so any other status the server returns
        // passes.
        assertTrue(activity.texts().any { it.startsWith("Application: ") && it != "Application: DRAFT" })
    }

    @Test fun unknownFleetCodeAndExpiredTokenShowApplicantApiMessages() {
        start("NOPE", "a@example.com", "x", "Continue my application")
        waitFor { "Unknown fleet code" in activity.texts() }
        // The client is built directly with a hand-set token, so the expired-session message is
        // checked on ApplicantApi without going through the screen.
        val api = ApplicantApi(SERVER, "ACME").apply { token = "expired" }
        val error = runCatching { api.request("me") }.exceptionOrNull()
        assertEquals("Applicant session expired. Sign in to your application again.", error?.message)
    }
}
