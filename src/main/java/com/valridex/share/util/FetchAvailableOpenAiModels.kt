/*
 * Fetches the OpenAI model list with the shared KeywordExtractor client and keeps only ids
 * starting with "gpt-" or "o1", returned as (id, id) pairs sorted by id. A blank key returns an
 * empty list without any request, while HTTP and parsing failures are logged and rethrown.
 */
package com.valridex.share.util

import android.util.Log

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun fetchAvailableOpenAiModels(apiKey: String): List<Pair<String, String>> {
    if (apiKey.isBlank()) {
        Log.w("KeywordExtractor", "Clé API vide, impossible de récupérer les modèles OpenAI")
        return emptyList()
    }

    return try {
        val request = Request.Builder()
            .url("https://api.openai.com/v1/models")
            .header("Authorization", "Bearer $apiKey")
            .get()
            .build()

        // execute() blocks, and nothing here switches dispatcher, so the caller's coroutine
        // context decides which thread waits.
        val response = KeywordExtractor.client.newCall(request).execute()
        val body = response.body?.string()

        if (!response.isSuccessful) {
            // At most 500 characters of the error body go into the message, and a missing body
            // becomes "Aucun message".
            val errorMsg = body?.take(500) ?: "Aucun message"
            val message = "Erreur lors de la récupération des modèles OpenAI: Code ${response.code} - $errorMsg"
            Log.e("KeywordExtractor", "✗ $message")
            throw Exception(message)
        }

        // A null body becomes an empty string, which JSONObject rejects with a JSONException that
        // the catch below logs and rethrows.
        val json = JSONObject(body ?: "")
        val data = json.optJSONArray("data") ?: JSONArray()

        val models = mutableListOf<Pair<String, String>>()
        for (i in 0 until data.length()) {
            val modelObj = data.optJSONObject(i) ?: continue
            val id = modelObj.optString("id")
            if (id.isBlank()) continue

            // Only GPT and o1 model ids are offered
            if (id.startsWith("gpt-") || id.startsWith("o1")) {
                // No display name is read, so the id fills both slots, e.g. "gpt-4o" becomes
                // ("gpt-4o", "gpt-4o").
                models.add(id to id)
            }
        }

        // Plain string order puts every "gpt-" id before any "o1" id.
        models.sortBy { it.first }
        models
    } catch (e: Exception) {
        Log.e("KeywordExtractor", "Erreur lors de la récupération des modèles OpenAI", e)
        // A non-2xx failure is logged twice, once above and once here, before it reaches the
        // caller unchanged.
        throw e
    }
}
