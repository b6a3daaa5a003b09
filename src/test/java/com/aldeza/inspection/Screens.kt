/* Test helpers: find views by text or hint, and wait for background work to reach the screen. */
package com.aldeza.inspection

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

const val SERVER = "https://erp.fleet.test:8443"

/**
 * Walks depth first from the decor view of this activity's window only, so views in a dialog's own
 * window are not found.
 */
fun Activity.views(): List<View> {
    val all = mutableListOf<View>()
    fun walk(v: View) { all += v; if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
    walk(window.decorView)
    return all
}
fun Activity.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }
/**
 * Takes the first EditText whose hint matches and throws if there is none.
 */
fun Activity.field(hint: String) = views().filterIsInstance<EditText>().first { it.hint == hint }
/**
 * Takes the last matching Button, so when a label appears more than once the one latest in walk
 * order is clicked.
 */
fun Activity.click(label: String) = views().filterIsInstance<Button>().last { it.text == label }.performClick()
/**
 * Idles the main looper, checks, then sleeps 50 ms so background threads can post results; after
 * 20 s it fails with "timed out".
 */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}
fun Activity.signIn(driver: String = "driver1", password: String = "secret1", server: String = SERVER) {
    field("ERP server URL").setText(server)
    field("Fleet code").setText("ACME"); field("Driver name").setText(driver); field("Password").setText(password)
    click("Sign in")
}
fun Activity.openWorkspace(server: String = SERVER) {
    signIn(server = server)
    // Waits for a vehicle name from the assignments the workspace shows once sign-in succeeds.
    waitFor { "Toyota Hilux KDA 123A" in texts() }
}
