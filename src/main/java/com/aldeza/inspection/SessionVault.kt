/*
 * Keeps the signed-in driver's server, scope and tokens in private preferences.
 */
package com.aldeza.inspection

import android.content.Context

class SessionVault(context: Context) {
    private val prefs = context.getSharedPreferences("fleet-session", Context.MODE_PRIVATE)
    val server: String get() = prefs.getString("server", null) ?: BuildConfig.DEFAULT_SERVER_URL

    fun read(): DeviceSession? {
        val access = prefs.getString("access", null) ?: return null
        return DeviceSession(Scope(prefs.getString("key", "")!!, prefs.getString("company", "")!!, prefs.getString("driver", "")!!), access, prefs.getString("refresh", "")!!)
    }

    fun save(server: String, session: DeviceSession) {
        prefs.edit().putString("server", server).putString("key", session.scope.key).putString("company", session.scope.company)
            .putString("driver", session.scope.driver).putString("access", session.access).putString("refresh", session.refresh).commit()
    }

    fun saveAccess(access: String) { prefs.edit().putString("access", access).commit() }

    fun clear() { prefs.edit().remove("access").remove("refresh").commit() }

    /** An ErpApi on the stored server whose refreshed access token is saved back here. */
    fun api(session: DeviceSession) = ErpApi(server, session.access, session.refresh) { saveAccess(it) }
}
