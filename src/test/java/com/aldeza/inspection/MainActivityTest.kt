/*
 * Checks MainActivity's driver screens against SERVER. The first test signs in with a
 * trailing-slash URL and confirms a board is stored in the Outbox. It then drags down to show the
 * refresh indicator until it hides, and signs out back to sign-in with the session gone. Other
 * tests cover the wrong-password, HTTP-URL and empty-password messages, and that starting then
 * ending a trip leaves no trip in the Outbox.
 */
package com.aldeza.inspection

import android.view.MotionEvent
import androidx.core.view.isVisible
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun signInShowsWorkspaceWithBoardPullRefreshesAndSignOutReturns() {
        // A trailing slash on the server URL must still reach the workspace.
        activity.openWorkspace(server = "$SERVER/")
        val session = SessionVault(activity).read()!!
        assertNotNull(Outbox(activity).use { it.board(session.scope) })
        // Each event is recycled after it is dispatched; x stays at 100 so only y changes.
        fun touch(action: Int, y: Float) = MotionEvent.obtain(0, 0, action, 100f, y, 0).also { activity.dispatchTouchEvent(it); it.recycle() }
        val indicator = activity.views().single { it.contentDescription == "Refreshing assignments and history" }
        // Down at 200, fifteen moves of 10 px each, then up at 350: a 150 px downward drag.
        touch(MotionEvent.ACTION_DOWN, 200f); (1..15).forEach { touch(MotionEvent.ACTION_MOVE, 200f + it * 10) }; touch(MotionEvent.ACTION_UP, 350f)
        // Checked right after release, before waitFor idles the looper, so the indicator must show
        // at once and hide when the refresh ends.
        assertTrue(indicator.isVisible)
        waitFor { !indicator.isVisible }
        activity.click("Sign out")
        waitFor { "Driver sign-in" in activity.texts() }
        // After sign-out the access token is removed, and SessionVault.read returns null without
        // one.
        assertEquals(null, SessionVault(activity).read())
    }

    @Test fun badInputShowsMessages() {
        activity.signIn(password = "wrong")
        waitFor { "Wrong fleet code, driver or password" in activity.texts() }
        activity.field("ERP server URL").setText("http://erp.fleet.test")
        activity.click("Sign in")
        waitFor { "Enter an HTTPS ERP server URL" in activity.texts() }
        // The empty password gets its field error without waitFor, so it is set at once, before
        // any background work.
        activity.field("Password").setText("")
        activity.click("Sign in")
        assertEquals("Enter your password.", activity.field("Password").error)
    }

    @Test fun startingAndEndingATripLeavesNoOpenTrip() {
        activity.openWorkspace()
        val scope = SessionVault(activity).read()!!.scope
        activity.click("Start trip")
        assertEquals(1, Outbox(activity).use { it.trips(scope) }.size)
        activity.click("End trip")
        assertTrue(Outbox(activity).use { it.trips(scope) }.isEmpty())
    }
}
