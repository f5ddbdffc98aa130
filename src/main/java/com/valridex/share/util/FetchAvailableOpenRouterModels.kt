/*
 * Fetches the OpenRouter model catalogue with the shared KeywordExtractor client and returns (id,
 * display name) pairs sorted by id. Unlike the OpenAI fetch, it applies no id filter, so every
 * entry with a non-blank id is kept. Each entry's name and pricing are written to the debug log
 * only. A blank key returns an empty list without a request, and failures are logged and rethrown.
 */
package com.valridex.share.util

import android.util.Log

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun fetchAvailableOpenRouterModels(apiKey: String): List<Pair<String, String>> {
    if (apiKey.isBlank()) {
        Log.w("KeywordExtractor", "Clé API vide, impossible de récupérer les modèles OpenRouter")
        return emptyList()
    }

    return try {
        val request = Request.Builder()
            .url("https://openrouter.ai/api/v1/models")
            .header("Authorization", "Bearer $apiKey")
            .get()
            .build()

        val response = KeywordExtractor.client.newCall(request).execute()
        val body = response.body?.string()

        if (!response.isSuccessful) {
            // The body is read but left out of this message, so only the status code is reported.
            val message = "Erreur lors de la récupération des modèles OpenRouter: Code ${response.code}"
            Log.e("KeywordExtractor", "✗ $message")
            throw Exception(message)
        }

        // A null body becomes an empty string, which JSONObject rejects and the catch rethrows.
        val json = JSONObject(body ?: "")
        val data = json.optJSONArray("data") ?: JSONArray()

        val models = mutableListOf<Pair<String, String>>()
        Log.d("KeywordExtractor", "═══════════════════════════════════════════")
        // This total is the raw array length, so entries skipped later can make it larger than the
        // count logged after the loop.
        Log.d("KeywordExtractor", "📋 MODÈLES OPENROUTER DISPONIBLES (${data.length()} total)")
        Log.d("KeywordExtractor", "═══════════════════════════════════════════")

        for (i in 0 until data.length()) {
            val modelObj = data.optJSONObject(i) ?: continue
            val id = modelObj.optString("id")
            if (id.isBlank()) continue

            // The name falls back to the id when "name" is absent.
            val name = modelObj.optString("name", id)
            val pricing = modelObj.optJSONObject("pricing")
            // Prices stay raw strings used only for logging, and "N/A" covers a missing "pricing"
            // object or key.
            val promptPrice = pricing?.optString("prompt", "N/A") ?: "N/A"
            val completionPrice = pricing?.optString("completion", "N/A") ?: "N/A"

            // Free status comes only from a ":free" substring in the id, whatever the pricing
            // says.
            val isFree = id.contains(":free", ignoreCase = true)

            val priceInfo = if (isFree) "🆓 GRATUIT" else "💰 $promptPrice/$completionPrice"
            // Numbering follows the array index, so skipped entries leave gaps.
            Log.d("KeywordExtractor", "${(i + 1)}. ${if (isFree) "🆓" else "💰"} $id")
            Log.d("KeywordExtractor", "   Nom: $name")
            Log.d("KeywordExtractor", "   Prix: $priceInfo")
            models.add(id to name)
        }

        Log.d("KeywordExtractor", "═══════════════════════════════════════════")
        Log.d("KeywordExtractor", "✅ ${models.size} modèles chargés avec succès")
        Log.d("KeywordExtractor", "═══════════════════════════════════════════")

        models.sortBy { it.first }
        models
    } catch (e: Exception) {
        Log.e("KeywordExtractor", "Erreur lors de la récupération des modèles OpenRouter", e)
        throw e
    }
}
