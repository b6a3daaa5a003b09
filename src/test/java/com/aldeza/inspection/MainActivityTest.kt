package com.aldeza.inspection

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

    @Test fun signInShowsWorkspaceWithBoardAndSignOutReturns() {
        activity.openWorkspace()
        val session = SessionVault(activity).read()!!
        assertNotNull(Outbox(activity).use { it.board(session.scope) })
        activity.click("Sign out")
        waitFor { "Driver sign-in" in activity.texts() }
        assertEquals(null, SessionVault(activity).read())
    }

    @Test fun badInputShowsMessages() {
        activity.signIn(password = "wrong")
        waitFor { "Wrong fleet code, driver or password" in activity.texts() }
        activity.field("ERP server URL").setText("http://erp.fleet.test")
        activity.click("Sign in")
        waitFor { "Enter an HTTPS ERP server URL" in activity.texts() }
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
