/*
 * Lists a scope's queued captures and records each one's server id, failure or confirmation.
 */
package com.aldeza.inspection

interface CaptureStore {
    fun pending(scope: Scope): List<QueuedCapture>
    fun metadataReceived(scope: Scope, id: String, serverId: String)
    fun failed(scope: Scope, id: String, message: String)
    fun confirmed(scope: Scope, id: String)
}
