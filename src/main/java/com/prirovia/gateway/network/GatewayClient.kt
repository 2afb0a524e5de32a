package com.prirovia.gateway.network

import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plain HTTP client of the gateway: GET, or POST when a body is given, with JSON through Gson.
 * A failed call throws an IOException that carries the gateway's error body.
 */
class GatewayClient(private val baseUrl: String) {
    private val gson = Gson()

    fun <T> call(path: String, type: Class<T>, body: Any? = null): T {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
        }
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("${connection.responseCode} ${connection.errorStream?.reader()?.readText()}")
        }
        return connection.inputStream.reader().use { gson.fromJson(it, type) }
    }
}
