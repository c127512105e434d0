/*
 * Stand-in plumbing shared by the backend and box stand-ins: a small HTTP server on 127.0.0.1
 * (the JDK's com.sun.net.httpserver) that hands each request to one function.
 */
package com.torvitro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONObject

class Req(val method: String, val path: String, val query: Map<String, String>,
          val headers: Map<String, String>, val body: ByteArray) {
    val text: String get() = String(body, Charsets.UTF_8)
    /** The body as a JSON object; null when it is not one. */
    val json: JSONObject? get() = runCatching { JSONObject(text) }.getOrNull()
}

class Resp(val code: Int, val body: ByteArray, val type: String) {
    companion object {
        fun json(code: Int, o: Any) = Resp(code, o.toString().toByteArray(), "application/json")
        fun text(code: Int, s: String) = Resp(code, s.toByteArray(), "text/plain; charset=utf-8")
        fun bytes(b: ByteArray) = Resp(200, b, "application/octet-stream")
        fun detail(code: Int, msg: String) = json(code, JSONObject().put("detail", msg))
    }
}

fun serve(port: Int, handler: (Req) -> Resp): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { ex: HttpExchange ->
        val resp = try {
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            handler(Req(ex.requestMethod, ex.requestURI.path, query, headers, ex.requestBody.readBytes()))
        } catch (e: Exception) {
            Resp.detail(500, e.toString())
        }
        ex.responseHeaders.add("Content-Type", resp.type)
        ex.sendResponseHeaders(resp.code, if (resp.body.isEmpty()) -1 else resp.body.size.toLong())
        if (resp.body.isNotEmpty()) ex.responseBody.use { it.write(resp.body) }
        ex.close()
    }
    server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-$port").apply { isDaemon = true } }
    server.start()
    return server
}
