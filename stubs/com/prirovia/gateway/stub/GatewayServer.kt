// Stand-in of the gateway server, which this repo can't have. It keeps the SDK config, the
// transactions and each broker's market status in memory, seeded from a JSON file (gateway.json in
// stubs/), and answers the SDK's calls from that state on a free port of this machine's loopback:
//   GET /config, GET /markets/{broker},
//   GET /transactions/{id}, POST /transactions/{id} (records the posted fields on the transaction).
// A transaction past its expireAt (epoch ms) is answered 410 {"error":"transactionIdExpired"}.
package com.prirovia.gateway.stub

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class GatewayServer(dataFile: File) {
    val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.reader().readText()
            val (code, answer) = synchronized(this) { answer(exchange.requestURI.path.split("/"), body) }
            val bytes = answer.toString().toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(path: List<String>, body: String): Pair<Int, JsonElement> {
        val item = if (path.size == 3) data.getAsJsonObject(path[1])?.getAsJsonObject(path[2]) else null
        return when {
            path.size == 2 && path[1] == "config" -> 200 to data["config"]
            item == null -> 404 to wrap("error", "not found")
            path[1] == "markets" -> 200 to wrap("data", item)
            (item["expireAt"]?.asLong ?: Long.MAX_VALUE) < System.currentTimeMillis() ->
                410 to wrap("error", "transactionIdExpired")
            else -> {
                if (body.isNotEmpty()) {
                    JsonParser.parseString(body).asJsonObject.entrySet().forEach { (key, value) -> item.add(key, value) }
                }
                200 to wrap("transaction", item)
            }
        }
    }

    private fun wrap(key: String, value: Any) = JsonObject().apply {
        if (value is JsonElement) add(key, value) else addProperty(key, value.toString())
    }
}
