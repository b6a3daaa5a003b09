/*
 * Immutable record of a capture's id and client id, plus a flag telling whether it may be deleted.
 */
package com.aldeza.inspection

data class CaptureReceipt(val id: String, val clientId: String, val safeToDelete: Boolean)
