/*
 * Checks fuel request and receipt form fields, returning a user-facing message for an invalid
 * field or null when it passes. error handles one key: emptiness first, judged against the
 * required set, then per-key length, range or pattern rules. validate picks the keys for the form
 * mode, collects their errors in order and adds a photo error when no photo exists.
 */
package com.aldeza.inspection

object FuelFormValidation {

    val required = setOf(
        "amount", "odometer", "station",
        "actual_amount", "actual_litres", "final_odometer", "receipt_number", "receipt_date",
    )

    fun error(key: String, value: String): String? {
        val text = value.trim()
        // Blank input is only an error for required keys; litres and notes may be left empty.
        if (text.isEmpty()) {
            return if (key in required) {
                when (key) {
                    "station" -> "Enter the station name or select a partner station."
                    "odometer", "final_odometer" -> "Enter the odometer reading."
                    "litres", "actual_litres" -> "Enter the litres purchased."
                    "receipt_number" -> "Enter the receipt number."
                    "receipt_date" -> "Enter the receipt date."
                    else -> "Enter the amount."
                }
            } else {
                null
            }
        }
        return when (key) {
            "station" -> if (text.length <= 180) null else "Use 180 characters or fewer."
            "odometer", "final_odometer" -> {
                val value = text.toDoubleOrNull()
                // Accepts 0 through 1,000,000,000 inclusive; NaN and Infinity parse but fail the
                // finite check.
                if (value == null || !value.isFinite() || value < 0 || value > 1_000_000_000.0) {
                    "Enter a valid odometer reading."
                } else {
                    null
                }
            }
            "litres", "actual_litres" -> {
                val value = text.toDoubleOrNull()
                // actual_litres must also be above zero, so "0" passes for litres but not for
                // actual_litres.
                if (value == null || !value.isFinite() || value < 0 || value > 10_000 ||
                    (key == "actual_litres" && value == 0.0)
                ) {
                    "Enter valid litres${if (key == "actual_litres") " greater than zero" else ""}."
                } else {
                    null
                }
            }
            "amount", "actual_amount" -> {
                // Commas are dropped before both checks, so "1,234.50" becomes 1234.50 and passes,
                // while "12.345" fails the decimal rule.
                val normalized = text.replace(",", "")
                val value = normalized.toDoubleOrNull()
                when {
                    value == null || !value.isFinite() || value <= 0 || value > 10_000_000_000.0 ->
                        "Enter a positive amount within the supported limit."
                    !Regex("[0-9]+(\\.[0-9]{1,2})?").matches(normalized) ->
                        "Use no more than two decimal places."
                    else -> null
                }
            }
            "receipt_number" -> if (text.length <= 120) null else "Use 120 characters or fewer."
            "receipt_date" -> if (Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(text)) null else "Use YYYY-MM-DD."
            "notes" -> if (text.length <= 1000) null else "Use 1,000 characters or fewer."
            else -> null
        }
    }

    fun validate(values: Map<String, String>, receipt: Boolean, hasPhoto: Boolean): Map<String, String> {
        val relevant = if (receipt) {
            listOf("actual_amount", "actual_litres", "final_odometer", "receipt_number", "receipt_date")
        } else {
            listOf("odometer", "amount", "litres", "station", "notes")
        }
        // Missing keys are validated as empty text; the linked map keeps errors in the order of
        // the relevant list.
        val errors = relevant.mapNotNull { key -> error(key, values[key].orEmpty())?.let { key to it } }.toMap(linkedMapOf())
        if (!hasPhoto) {
            errors[if (receipt) "receipt" else "dashboard"] =
                if (receipt) "Capture a clear receipt photo with GPS." else "Capture the dashboard photo with GPS."
        }
        return errors
    }
}
