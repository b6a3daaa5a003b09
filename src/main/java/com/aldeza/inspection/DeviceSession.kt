/*
 * Immutable pairing of a scope with its access and refresh strings.
 */
package com.aldeza.inspection

data class DeviceSession(val scope: Scope, val access: String, val refresh: String)
