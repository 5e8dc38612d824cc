/*
 * Runs a real HTTP server on the loopback interface for the transfer tests. A test registers a
 * handler per path prefix with on. Each request is recorded in received before its handler runs,
 * and reply writes the status and body. closedPortUrl gives a URL whose port had no listener a
 * moment earlier.
 */
package com.cyvizo.xcs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * A small HTTP server on 127.0.0.1 (a free port) for the transfer tests: answers by path prefix
 * and records what it received.
 */
class LocalHttp : AutoCloseable {
    /**
     * Header names are lowercased and repeated values are joined with commas, so tests look
     * headers up in lower case.
     */
    class Received(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: ByteArray)

    val received = CopyOnWriteArrayList<Received>()
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        // Handlers run on pool threads, which is why received is a CopyOnWriteArrayList.
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun on(prefix: String, handler: (HttpExchange) -> Unit) {
        // The request body is read in full before the handler runs, so a handler finds the stream
        // already drained and uses Received.body instead.
        server.createContext(prefix) { exchange ->
            val body = exchange.requestBody.readBytes()
            received.add(
                Received(
                    exchange.requestMethod, exchange.requestURI.path, exchange.requestURI.rawQuery,
                    exchange.requestHeaders.mapValues { it.value.joinToString(",") }.mapKeys { it.key.lowercase() },
                    body
                )
            )
            try {
                handler(exchange)
            } catch (e: Exception) {
                // the client went away (cancel)
            } finally {
                // Closing in finally ends the exchange even when the handler threw or never
                // replied.
                exchange.close()
            }
        }
    }

    /** Answers with status and body, Content-Length set. */
    fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        // A length of -1 tells the server there is no body; otherwise Content-Length is the byte
        // count.
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)

    companion object {
        /** A port with nothing listening on this machine. */
        fun closedPortUrl(): String {
            val socket = java.net.ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
            val port = socket.localPort
            socket.close()
            return "http://127.0.0.1:$port"
        }
    }
}
