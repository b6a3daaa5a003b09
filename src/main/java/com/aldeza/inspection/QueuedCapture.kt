/*
 * One outbox item: its client id, scope, JSON payload and the local media sent with it.
 */
package com.aldeza.inspection

data class QueuedCapture(val id: String, val scope: Scope, val payload: String, val media: List<LocalMedia>)
