// Stand-in for the Valridex server, which is outside this project. It serves the note upsert call
// that the app makes (POST /api/v1/note/upsert, the API key in the Authorization header, bare or
// after "Bearer "), refuses a wrong key with 401 and a message, stores each note, and lists the
// stored notes (GET /api/v1/note/list). Alone:
//   mvn -q test-compile exec:java -Dexec.classpathScope=test \
//       -Dexec.mainClass=com.valridex.share.stubs.ValridexServerStubKt -Dexec.args="8080 my-key"
package com.valridex.share.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ValridexServerStub(private val apiKey: String, port: Int = 0) : AutoCloseable {

    data class Note(val content: String, val type: Int, val isArchived: Boolean)

    val notes = CopyOnWriteArrayList<Note>()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v1/note/upsert") { exchange ->
            if (authorized(exchange)) {
                val note = gson.fromJson(exchange.requestBody.reader().readText(), Note::class.java)
                notes.add(note)
                exchange.replyJson(200, gson.toJson(mapOf("id" to notes.size)))
            }
        }
        server.createContext("/api/v1/note/list") { exchange ->
            if (authorized(exchange)) exchange.replyJson(200, gson.toJson(notes))
        }
        server.start()
    }

    private fun authorized(exchange: HttpExchange): Boolean {
        val given = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (given == apiKey) return true
        exchange.replyJson(401, gson.toJson(mapOf("message" to "Unauthorized: wrong API key")))
        return false
    }

    override fun close() = server.stop(0)
}

/** Sends a JSON answer; used by both stand-ins. */
internal fun HttpExchange.replyJson(status: Int, json: String) {
    val bytes = json.toByteArray()
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

fun main(args: Array<String>) {
    val server = ValridexServerStub(args.getOrElse(1) { "valridex-key" }, args.getOrElse(0) { "8080" }.toInt())
    println("Valridex server stand-in on ${server.url}")
}
