/*
 * Calls the fleet applicant API by building a URL from the server, the fleet code and one of seven
 * allowed operations. It sends an optional JSON body as a POST and returns the response's
 * "message" object. Non-2xx responses throw IllegalStateException, with fixed text for 401 and 429
 * and the server's "error" field otherwise. The mutable token is sent in an "Applicant"
 * Authorization header whenever it is not blank.
 */
package com.aldeza.inspection

import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject

class ApplicantApi(
    val server: String,
    val company: String,
    var token: String = "",
) {
    init {
        ErpApi(server)
        // The fleet code allows only 1 to 96 letters, digits or hyphens, so it cannot add slashes
        // or query text to the URL path.
        require(company.matches(Regex("[a-zA-Z0-9-]{1,96}"))) { "Enter the fleet code from your administrator" }
    }

    fun request(operation: String, body: JSONObject? = null,
                onProgress: ((Int, Int) -> Unit)? = null): JSONObject {
        require(operation in setOf("check", "register", "login", "me", "profile", "upload", "submit"))
        val connection = URI("${server.trimEnd('/')}/api/v1/fleet-applicants/$company/$operation")
            .toURL().openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 90_000
            // A 3xx reply is not followed, so it falls outside 200..299 and is reported as an
            // error.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Content-Type", "application/json")
            if (token.isNotBlank()) connection.setRequestProperty("Authorization", "Applicant $token")
            if (body != null) {
                val data = body.toString().toByteArray(Charsets.UTF_8)
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(data.size)
                connection.outputStream.use { stream ->
                    var sent = 0
                    var lastPercent = -1
                    // Write in chunks and report progress only when the whole percentage changes.
                    while (sent < data.size) {
                        val chunk = minOf(16 * 1024, data.size - sent)
                        stream.write(data, sent, chunk)
                        sent += chunk
                        // Long math keeps sent times 100 from overflowing on large bodies; for a
                        // 40,000-byte body the chunks end at 16,384, 32,768 and 40,000 bytes,
                        // giving 40, 81 and 100 percent.
                        val percent = ((sent.toLong() * 100L) / data.size).toInt()
                        if (percent != lastPercent) {
                            lastPercent = percent
                            onProgress?.invoke(sent, data.size)
                        }
                    }
                    stream.flush()
                }
            }
            val code = connection.responseCode
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val decoded = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (code !in 200..299) {
                val message = when (code) {
                    401 -> "Applicant session expired. Sign in to your application again."
                    429 -> "Too many attempts. Please wait a minute before trying again."
                    else -> decoded.optString("error", "Unable to complete request ($code)")
                }
                error(message)
            }
            decoded.getJSONObject("message")
        } finally {
            connection.disconnect()
        }
    }
}
