/*
 * Sends each API call on the IO dispatcher and parses the reply body as one JSON object, so
 * callers must be inside a coroutine. Both post and get go through request. A body makes the call
 * a POST with a JSON content type, and no body leaves HttpURLConnection's default GET. A non-empty
 * token becomes a Bearer header.
 */
package com.selvetix.serial

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Every call to the clinic's API goes through here; each answer is the reply's JSON object. */
object ApiClient {
    /** The folder that holds the .php endpoints: this machine unless -Dserial.api.base says else. */
    var baseUrl: String = System.getProperty("serial.api.base") ?: "http://127.0.0.1:8080/"

    suspend fun post(endpoint: String, body: JSONObject, token: String = ""): JSONObject =
        request(endpoint, token, body)

    suspend fun get(endpoint: String, token: String = ""): JSONObject = request(endpoint, token, null)

    private suspend fun request(endpoint: String, token: String, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            val conn = URL(baseUrl + endpoint).openConnection() as HttpURLConnection
            try {
                if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                // From status 400 up, the body is read from the error stream, so a refusal such as
                // a 401 that carries a JSON message still reaches the caller as an object.
                val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream ?: conn.inputStream
                JSONObject(stream.bufferedReader().use { it.readText() })
            } finally {
                conn.disconnect()
            }
        }
}
