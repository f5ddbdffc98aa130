/*
 * Holds one shared OkHttp client and routes every AI task through two request shapes: Gemini's
 * generateContent call and the OpenAI-style chat completion that OpenAI, Groq and OpenRouter
 * share. Each public entry point either delegates to a package-level function or wraps one of
 * those calls with a prompt builder and a result parser, which is keywordsOrNull, titleOrNull or a
 * plain trim for summaries. Both shapes end in post, which turns an HTTP failure into
 * AiHttpException; only the OpenRouter summary looks at its code to retry.
 */
package com.valridex.share.util

import android.content.Context
import android.util.Log
import com.valridex.share.data.model.AiEngine
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls the AI engines: keywords, a short title and a summary of shared content, the connection
 * test and the model lists. Network work runs on Dispatchers.IO, so callers may be on the main
 * thread.
 */
object KeywordExtractor {

    private const val TAG = "KeywordExtractor"

    /**
     * When this JVM system property holds a base URL (e.g. http://127.0.0.1:8090), every AI request
     * goes to its scheme, host and port instead, path and query kept. Read on each request.
     */
    const val AI_URL_PROPERTY = "valridex.ai.url"

    private const val GEMINI_URL = "https://generativelanguage.googleapis.com/v1beta/models"
    private const val OPENAI_CHAT_URL = "https://api.openai.com/v1/chat/completions"
    private const val GROQ_CHAT_URL = "https://api.groq.com/openai/v1/chat/completions"
    private const val OPENROUTER_CHAT_URL = "https://openrouter.ai/api/v1/chat/completions"
    private const val OPENROUTER_MAX_ATTEMPTS = 3

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Shared with the model-list fetches, so these timeouts and the redirect interceptor apply to
     * them as well.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val request = chain.request()
            // A value that is not a valid HTTP URL parses to null and leaves the request
            // unchanged.
            val base = System.getProperty(AI_URL_PROPERTY)?.toHttpUrlOrNull()
            if (base == null) {
                chain.proceed(request)
            } else {
                val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
                chain.proceed(request.newBuilder().url(url).build())
            }
        }
        .build()

    /**
     * Thrown only by post; it keeps the status code and a numeric Retry-After for the OpenRouter
     * retry loop.
     */
    private class AiHttpException(val code: Int, message: String, val retryAfterSeconds: Long?) : Exception(message)

    /**
     * The keyword, summary and connection-test entry points pass their arguments on to
     * package-level functions.
     */
    suspend fun extractKeywords(title: String?, description: String?, engine: AiEngine, apiKey: String, model: String): List<String>? =
        runKeywordExtraction(apiKey, engine, model, title, description)

    /**
     * The top-level extractTitle takes its arguments in another order (key, engine, model,
     * description, text), so this wrapper reorders them.
     */
    suspend fun extractTitle(description: String?, text: String?, engine: AiEngine, apiKey: String, model: String): String? =
        com.valridex.share.util.extractTitle(apiKey, engine, model, description, text)

    suspend fun extractSummary(
        title: String?,
        description: String?,
        rawText: String?,
        engine: AiEngine,
        apiKey: String,
        model: String,
        targetLanguage: String,
        onStatusUpdate: ((String) -> Unit)? = null
    ): Result<String> = runSummaryExtraction(apiKey, engine, model, targetLanguage, onStatusUpdate, title, description, rawText)

    suspend fun testConnection(context: Context, engine: AiEngine, apiKey: String, model: String): Boolean =
        runConnectionTest(engine, model, apiKey, context)

    suspend fun testConnectionResult(text: String, engine: AiEngine, model: String, overrideApiKey: String): List<String>? =
        com.valridex.share.util.testConnectionResult(engine, model, text, overrideApiKey)

    suspend fun fetchAvailableGeminiModels(apiKey: String): List<Pair<String, String>> =
        com.valridex.share.util.fetchAvailableGeminiModels(apiKey)

    suspend fun fetchAvailableGroqModels(apiKey: String): List<Pair<String, String>> =
        com.valridex.share.util.fetchAvailableGroqModels(apiKey)

    /**
     * These two wrappers switch to Dispatchers.IO themselves, while the Gemini and Groq fetchers
     * switch inside their own functions.
     */
    suspend fun fetchAvailableOpenAiModels(apiKey: String): List<Pair<String, String>> =
        withContext(Dispatchers.IO) { com.valridex.share.util.fetchAvailableOpenAiModels(apiKey) }

    suspend fun fetchAvailableOpenRouterModels(apiKey: String): List<Pair<String, String>> =
        withContext(Dispatchers.IO) { com.valridex.share.util.fetchAvailableOpenRouterModels(apiKey) }

    // Keywords: a list, or null on failure (an exception instead when throwOnError, for the test).

    suspend fun extractWithGemini(content: String, apiKey: String, model: String, throwOnError: Boolean = false): List<String>? =
        keywordsOrNull(throwOnError) { generateWithGemini(keywordsPrompt(content), apiKey, model) }

    /**
     * The chat engines differ only in URL and in the name used in error messages.
     */
    suspend fun extractWithOpenAI(content: String, apiKey: String, model: String, throwOnError: Boolean = false): List<String>? =
        keywordsOrNull(throwOnError) { chat(OPENAI_CHAT_URL, "OpenAI", keywordsPrompt(content), apiKey, model) }

    suspend fun extractWithGroq(content: String, apiKey: String, model: String, throwOnError: Boolean = false): List<String>? =
        keywordsOrNull(throwOnError) { chat(GROQ_CHAT_URL, "Groq", keywordsPrompt(content), apiKey, model) }

    suspend fun extractWithOpenRouter(content: String, apiKey: String, model: String, throwOnError: Boolean = false): List<String>? =
        keywordsOrNull(throwOnError) { chat(OPENROUTER_CHAT_URL, "OpenRouter", keywordsPrompt(content), apiKey, model) }

    // Titles: a short title, or null on failure.

    suspend fun extractTitleWithGemini(content: String, apiKey: String, model: String): String? =
        titleOrNull { generateWithGemini(titlePrompt(content), apiKey, model) }

    suspend fun extractTitleWithOpenAI(content: String, apiKey: String, model: String): String? =
        titleOrNull { chat(OPENAI_CHAT_URL, "OpenAI", titlePrompt(content), apiKey, model) }

    suspend fun extractTitleWithGroq(content: String, apiKey: String, model: String): String? =
        titleOrNull { chat(GROQ_CHAT_URL, "Groq", titlePrompt(content), apiKey, model) }

    suspend fun extractTitleWithOpenRouter(content: String, apiKey: String, model: String): String? =
        titleOrNull { chat(OPENROUTER_CHAT_URL, "OpenRouter", titlePrompt(content), apiKey, model) }

    // Summaries: the text, throwing on failure.

    suspend fun extractSummaryWithGemini(content: String, apiKey: String, model: String, targetLanguage: String): String =
        generateWithGemini(summaryPrompt(content, targetLanguage), apiKey, model).trim()

    suspend fun extractSummaryWithOpenAI(content: String, apiKey: String, model: String, targetLanguage: String): String =
        chat(OPENAI_CHAT_URL, "OpenAI", summaryPrompt(content, targetLanguage), apiKey, model).trim()

    suspend fun extractSummaryWithGroq(content: String, apiKey: String, model: String, targetLanguage: String): String =
        chat(GROQ_CHAT_URL, "Groq", summaryPrompt(content, targetLanguage), apiKey, model).trim()

    /**
     * OpenRouter's free models are often rate-limited (429): it waits (Retry-After, else 2 s) and
     * tries again, reporting "wait" before each retry and "failed" when it gives up.
     */
    suspend fun extractSummaryWithOpenRouter(
        content: String,
        apiKey: String,
        model: String,
        targetLanguage: String,
        onStatusUpdate: ((String) -> Unit)?
    ): String {
        // The prompt is built once and reused for every attempt.
        val prompt = summaryPrompt(content, targetLanguage)
        var attempt = 1
        // Example with no Retry-After: a 429 on attempt 1 waits 2000 ms, a 429 on attempt 2 waits
        // again, and a 429 on attempt 3 reports "failed" and throws. Any other status, or a
        // non-HTTP error such as missing content, leaves at once.
        while (true) {
            try {
                return chat(OPENROUTER_CHAT_URL, "OpenRouter", prompt, apiKey, model).trim()
            } catch (e: AiHttpException) {
                if (e.code != 429) throw e
                if (attempt >= OPENROUTER_MAX_ATTEMPTS) {
                    onStatusUpdate?.invoke("failed")
                    throw e
                }
                onStatusUpdate?.invoke("wait")
                // A Retry-After given as an HTTP date does not parse as a number and falls back to
                // 2 seconds.
                delay((e.retryAfterSeconds ?: 2L) * 1000L)
                attempt++
            }
        }
    }

    /**
     * The prompts ask for bare answers, and the parsers below still strip stray markup around
     * them.
     */
    private fun keywordsPrompt(content: String) =
        "Extract up to 5 keywords that describe this content, each a single word. " +
            "Answer with the keywords only, separated by commas.\n\n$content"

    private fun titlePrompt(content: String) =
        "Write a short title (at most 10 words) for this content. Answer with the title only.\n\n$content"

    private fun summaryPrompt(content: String, targetLanguage: String) =
        "Write a summary of this content in at most five lines, in the language whose ISO code is " +
            "'$targetLanguage'. Answer with the summary only.\n\n$content"

    /**
     * Example: "#AI, machine learning, Data." splits into three parts; "AI" and "Data" remain, and
     * "machine learning" is dropped for its space. distinct compares case-sensitively.
     */
    private suspend fun keywordsOrNull(throwOnError: Boolean, call: suspend () -> String): List<String>? = try {
        call().split(',', '\n', ';')
            .map { it.trim().trim('#', '-', '*', '.', '"', '\'', ' ') }
            .filter { it.isNotBlank() && it.length <= 40 && !it.contains(' ') }
            .distinct()
            .take(5)
    } catch (e: Exception) {
        if (throwOnError) throw e
        Log.e(TAG, "Erreur lors de l'extraction des mots-clés", e)
        null
    }

    /**
     * Example: the reply "\n**My Title**\nmore" gives "My Title", since only the first non-blank
     * line is kept.
     */
    private suspend fun titleOrNull(call: suspend () -> String): String? = try {
        call().lineSequence()
            .map { it.trim().trim('"', '*', '#', ' ') }
            .firstOrNull { it.isNotBlank() }
            ?.take(120)
    } catch (e: Exception) {
        Log.e(TAG, "Erreur lors de l'extraction du titre", e)
        null
    }

    /**
     * The text of every part of the first candidate is joined with no separator, and a reply
     * without candidates or parts throws.
     */
    private suspend fun generateWithGemini(prompt: String, apiKey: String, model: String): String {
        val body = JSONObject().put(
            "contents",
            JSONArray().put(JSONObject().put("parts", JSONArray().put(JSONObject().put("text", prompt))))
        )
        // The key travels in the URL query, unlike in chat. A model "models/gemini-x" loses its
        // prefix and becomes .../models/gemini-x:generateContent.
        val url = "$GEMINI_URL/${model.removePrefix("models/")}:generateContent?key=$apiKey"
        val json = JSONObject(post(Request.Builder().url(url), body, "Gemini"))
        val parts = json.optJSONArray("candidates")?.optJSONObject(0)
            ?.optJSONObject("content")?.optJSONArray("parts")
            ?: throw Exception("Réponse API Gemini sans contenu")
        return (0 until parts.length()).joinToString("") { parts.optJSONObject(it)?.optString("text").orEmpty() }
    }

    private suspend fun chat(url: String, engineName: String, prompt: String, apiKey: String, model: String): String {
        val body = JSONObject()
            .put("model", model)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
        val request = Request.Builder().url(url).header("Authorization", "Bearer $apiKey")
        val json = JSONObject(post(request, body, engineName))
        // Throws only when choices, its first entry or message is missing; a message without
        // content gives an empty string.
        return json.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.optString("content")
            ?: throw Exception("Réponse API $engineName sans contenu")
    }

    /**
     * Runs on Dispatchers.IO because execute() blocks, and use closes the response even when the
     * error is thrown.
     */
    private suspend fun post(request: Request.Builder, body: JSONObject, engineName: String): String =
        withContext(Dispatchers.IO) {
            client.newCall(request.post(body.toString().toRequestBody(JSON)).build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // A missing body counts as empty text, and only the first 300 characters of an
                // error body go into the message.
                if (!response.isSuccessful) {
                    throw AiHttpException(
                        response.code,
                        "Erreur API $engineName: Code ${response.code} - ${text.take(300)}",
                        response.header("Retry-After")?.toLongOrNull()
                    )
                }
                text
            }
        }
}
