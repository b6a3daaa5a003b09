/*
 * Keeps local profile edits so server data only fills keys the user has not changed. acknowledge
 * clears an edit flag only when the value still matches what was submitted, then merges.
 */
package com.aldeza.inspection

class ApplicantProfileDraft {
    private val values = linkedMapOf<String, String>()
    private val edited = linkedSetOf<String>()

    fun value(key: String) = values[key].orEmpty()

    fun edit(key: String, value: String) {
        values[key] = value
        edited += key
    }

    fun snapshot(): Map<String, String> = values.toMap()

    fun merge(server: Map<String, String>) {
        for ((key, value) in server) if (key !in edited) values[key] = value
    }

    fun acknowledge(server: Map<String, String>, submitted: Map<String, String>) {
        // A key changed again after submission keeps its flag, so the newer local value survives
        // the merge.
        for ((key, value) in submitted) if (values[key] == value) edited -= key
        merge(server)
    }

    fun replace(server: Map<String, String>) {
        values.clear()
        edited.clear()
        merge(server)
    }
}
