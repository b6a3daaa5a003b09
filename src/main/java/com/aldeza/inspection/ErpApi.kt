package com.aldeza.inspection

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URI
import java.util.Locale
import org.json.JSONObject

class ErpApi(val base: String, var token: String="", private var refresh: String="", private val onRefresh: (String)->Unit = {}) : FleetApi {
    init {
        // Only remote HTTPS hosts without credentials, query or fragment are accepted
        require(URI(base).let { it.scheme=="https" && it.host!=null && it.host.lowercase(Locale.ROOT) !in setOf("localhost","","::1","[::1]","10.0.2.2") && !it.host.endsWith(".localhost") && it.rawUserInfo==null && it.rawQuery==null && it.rawFragment==null }) {"Enter an HTTPS ERP server URL"}
    }
    fun request(method: String, body: JSONObject? = null): JSONObject = synchronized(FleetSync.lock) { requestOnce(method, body, true) }
    private fun requestOnce(method: String, body: JSONObject?, canRefresh: Boolean): JSONObject {
        val c = URI("${base.trimEnd('/')}/api/method/$method").toURL().openConnection() as HttpURLConnection
        try {
        c.connectTimeout=15000; c.readTimeout=60000; c.instanceFollowRedirects=false
        if (token.isNotBlank()) c.setRequestProperty("Authorization","Bearer $token")
        c.setRequestProperty("Content-Type","application/json")
        if (body != null) { c.requestMethod="POST"; c.doOutput=true; c.outputStream.use{it.write(body.toString().toByteArray())} }
        val code=c.responseCode
        val response=(if(code in 200..299)c.inputStream else c.errorStream)?.bufferedReader()?.use{it.readText()}.orEmpty()
        val json = runCatching{JSONObject(response)}.getOrDefault(JSONObject())
        if (code == 401 && canRefresh && refresh.isNotBlank()) { c.disconnect(); token=refreshAccess(); onRefresh(token); return requestOnce(method, body, false) }
        if (code !in 200..299) throw IllegalStateException(json.optString("error","ERP request failed ($code)"))
        return json.getJSONObject("message")
        } finally { c.disconnect() }
    }
    private fun refreshAccess(): String {
        val c = URI("${base.trimEnd('/')}/api/v1/auth/refresh").toURL().openConnection() as HttpURLConnection
        try {
        c.requestMethod="POST"; c.instanceFollowRedirects=false; c.connectTimeout=15000; c.readTimeout=15000; c.doOutput=true; c.setRequestProperty("Content-Type","application/json")
        c.outputStream.use{it.write(JSONObject().put("refresh_token",refresh).toString().toByteArray())}
        if (c.responseCode != 200) throw IllegalStateException("Session expired or disabled; sign in again. Local originals retained.")
        return JSONObject(c.inputStream.bufferedReader().use{it.readText()}).getString("access_token")
        } finally { c.disconnect() }
    }
    fun revokeSession() {
        if (refresh.isBlank()) return
        val c = URI("${base.trimEnd('/')}/api/v1/auth/logout").toURL().openConnection() as HttpURLConnection
        try { c.requestMethod="POST"; c.connectTimeout=10000; c.readTimeout=10000; c.doOutput=true; c.setRequestProperty("Content-Type","application/json"); c.outputStream.use{it.write(JSONObject().put("refresh_token",refresh).toString().toByteArray())}; c.responseCode } finally { c.disconnect() }
    }
    private fun receipt(o: JSONObject) = CaptureReceipt(o.getString("name"), o.getString("client_id"), o.optBoolean("safe_to_delete"))
    private fun mediaReceipt(o: JSONObject) = MediaReceipt(o.getString("name"), o.getLong("received"), o.getBoolean("complete"), o.getLong("size"), o.getString("sha256"))
    override fun create(payload: String): CaptureReceipt = receipt(request("retail_demo.api.fleet.capture", JSONObject().put("payload", JSONObject(payload))))
    override fun media(recordId: String): List<MediaReceipt> = request("retail_demo.api.fleet.detail", JSONObject().put("name", recordId)).getJSONArray("evidence").let { a -> (0 until a.length()).map{mediaReceipt(a.getJSONObject(it))} }
    override fun chunk(id: String, offset: Long, bytes: ByteArray): MediaReceipt = mediaReceipt(request("retail_demo.api.fleet.chunk", JSONObject().put("name", id).put("payload", JSONObject().put("offset", offset).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)))))
    override fun complete(id: String): MediaReceipt = mediaReceipt(request("retail_demo.api.fleet.complete", JSONObject().put("name", id)))
    override fun confirm(recordId: String): CaptureReceipt = receipt(request("retail_demo.api.fleet.confirm", JSONObject().put("name", recordId)))
}
