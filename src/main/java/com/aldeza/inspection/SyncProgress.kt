/*
 * Snapshot of the sync stage, record and file counters, and bytes.
 */
package com.aldeza.inspection

data class SyncProgress(val stage: String, val record: Int, val records: Int, val file: Int = 0, val files: Int = 0, val received: Long = 0, val total: Long = 0)
