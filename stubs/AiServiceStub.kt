// Stand-in for the AI services (Gemini, OpenAI, Groq, OpenRouter), which are outside this project:
// one small HTTP server that answers each engine's model list and text-generation endpoint on that
// engine's path. KeywordExtractor reaches it when the system property valridex.ai.url holds its URL.
// A wrong key gets 401 with a message. Answers are computed from the content of the request (the
// prompt's text after its first blank line): keywords are its most frequent longer words, a title
// its first words, a summary its first sentences. busyResponses makes the next chat calls answer
// 429 (rate-limited). Alone:
//   mvn -q test-compile exec:java -Dexec.classpathScope=test \
//       -Dexec.mainClass=com.valridex.share.stubs.AiServiceStubKt -Dexec.args="8090 my-ai-key"
package com.valridex.share.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

class AiServiceStub(private val apiKey: String, port: Int = 0) : AutoCloseable {

    val busyResponses = AtomicInteger(0)
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val gemini = path.startsWith("/v1beta/")
            // Only the key query parameter is read on Gemini paths. The real Gemini API also
            // accepts the key in an x-goog-api-key header, which this stub would refuse with 401.
            val key = if (gemini) {
                exchange.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("key=") }?.removePrefix("key=")
            } else {
                exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            }
            when {
                key != apiKey -> exchange.replyJson(401, error("Incorrect API key provided"))
                exchange.requestMethod == "GET" && path.endsWith("/models") -> exchange.replyJson(200, models(path))
                gemini && path.endsWith(":generateContent") -> {
                    val prompt = gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
                        .getAsJsonArray("contents")[0].asJsonObject.getAsJsonArray("parts")[0].asJsonObject["text"].asString
                    val part = mapOf("text" to answer(prompt))
                    exchange.replyJson(200, gson.toJson(mapOf("candidates" to listOf(mapOf("content" to mapOf("parts" to listOf(part)))))))
                }
                path.endsWith("/chat/completions") -> {
                    // The real services rate-limit by their own quotas; here a 429 comes only
                    // while busyResponses is above zero, each one used up, always with Retry-After
                    // 0.
                    if (busyResponses.getAndUpdate { if (it > 0) it - 1 else 0 } > 0) {
                        exchange.responseHeaders.add("Retry-After", "0")
                        exchange.replyJson(429, error("Rate limit exceeded"))
                    } else {
                        val prompt = gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
                            .getAsJsonArray("messages")[0].asJsonObject["content"].asString
                        val message = mapOf("role" to "assistant", "content" to answer(prompt))
                        exchange.replyJson(200, gson.toJson(mapOf("choices" to listOf(mapOf("message" to message)))))
                    }
                }
                else -> exchange.replyJson(404, error("Not found: $path"))
            }
        }
        server.start()
    }

    private fun models(path: String): String = gson.toJson(
        when {
            path.startsWith("/v1beta/") -> mapOf(
                "models" to listOf(
                    mapOf("name" to "models/gemini-2.0-flash", "displayName" to "Gemini 2.0 Flash"),
                    mapOf("name" to "models/gemini-1.5-pro", "displayName" to "Gemini 1.5 Pro"),
                    mapOf("name" to "models/text-embedding-004", "displayName" to "Text Embedding 004")
                )
            )
            path.startsWith("/openai/") -> mapOf("data" to listOf("llama-3.1-8b-instant", "whisper-large-v3").map { mapOf("id" to it) })
            path.startsWith("/api/") -> mapOf(
                "data" to listOf(
                    mapOf("id" to "meta-llama/llama-3.3-70b-instruct:free", "name" to "Llama 3.3 70B (free)",
                        "pricing" to mapOf("prompt" to "0", "completion" to "0")),
                    mapOf("id" to "openai/gpt-4o-mini", "name" to "GPT-4o mini",
                        "pricing" to mapOf("prompt" to "0.00000015", "completion" to "0.0000006"))
                )
            )
            else -> mapOf("data" to listOf("gpt-4o-mini", "dall-e-3", "o1-mini").map { mapOf("id" to it) })
        }
    )

    /** The task is read from the prompt's first paragraph, the content from the rest. */
    private fun answer(prompt: String): String {
        val instruction = prompt.substringBefore("\n\n").lowercase()
        val text = prompt.substringAfter("\n\n").lines()
            .joinToString(" ") { it.replace(Regex("^\\p{L}+:\\s*"), "") }
            .replace(Regex("\\s+"), " ").trim()
        val words = Regex("\\p{L}+").findAll(text).map { it.value }.toList()
        // No model runs here. A keyword request gets the five most frequent words of five letters
        // or more, a title request the first six words, and anything else the first two sentences.
        return when {
            "keywords" in instruction -> words.map { it.lowercase() }.filter { it.length >= 5 }
                .groupingBy { it }.eachCount().entries
                .sortedByDescending { it.value }.take(5).joinToString(", ") { it.key }
            "title" in instruction -> words.take(6).joinToString(" ")
            else -> Regex("[^.!?]+[.!?]?").findAll(text).map { it.value.trim() }.filter { it.isNotEmpty() }
                .take(2).joinToString("\n")
        }
    }

    private fun error(message: String) = gson.toJson(mapOf("error" to mapOf("message" to message)))

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val server = AiServiceStub(args.getOrElse(1) { "ai-key" }, args.getOrElse(0) { "8090" }.toInt())
    println("AI services stand-in on ${server.url}")
}
