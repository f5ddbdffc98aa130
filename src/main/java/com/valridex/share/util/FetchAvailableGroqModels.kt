/*
 * Fetches Groq's model list with a bearer key, keeps the usable ids and merges in a fixed list of
 * known model ids before sorting. Like the Gemini fetch, it blocks on KeywordExtractor's shared
 * client inside Dispatchers.IO and returns (id, label) pairs.
 */
package com.valridex.share.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "KeywordExtractor"

internal suspend fun fetchAvailableGroqModels(apiKey: String): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        // A blank key returns an empty list without any request. Every later failure throws.
        if (apiKey.isBlank()) {
            Log.w(TAG, "Clé API vide, impossible de récupérer les modèles Groq")
            return@withContext emptyList()
        }
        
        try {
            // The key goes in a Bearer Authorization header, not in a query parameter as with
            // Gemini.
            val request = Request.Builder()
                .url("https://api.groq.com/openai/v1/models")
                .header("Authorization", "Bearer $apiKey")
                .get()
                .build()
            
            val response = KeywordExtractor.client.newCall(request).execute()
            val responseBody = response.body?.string()
            val statusCode = response.code
            
            if (!response.isSuccessful) {
                // Unlike the Gemini fetch, the message carries only the status code, not the body.
                val errorMessage = "Erreur lors de la récupération des modèles Groq: Code $statusCode"
                Log.e(TAG, "✗ $errorMessage")
                throw Exception(errorMessage)
            }
            
            // A null body becomes an empty string, which JSONObject rejects, and the catch below
            // rethrows that error.
            val jsonResponse = JSONObject(responseBody ?: "")
            // A missing data array is not an error: the loop adds nothing, and the known models
            // below still make the result those two ids.
            val data = jsonResponse.optJSONArray("data") ?: JSONArray()
            
            val modelMap = mutableListOf<Pair<String, String>>()
            for (i in 0 until data.length()) {
                data.optJSONObject(i)?.let {
                    // Entries with a missing or blank id are skipped.
                    val modelId = it.optString("id").takeIf { id -> id.isNotBlank() } ?: return@let
                    // Exclure les modèles whisper
                    if (!modelId.contains("whisper", ignoreCase = true)) {
                        // The id serves as both the value and the label. Ids containing "whisper"
                        // are left out.
                        modelMap.add(Pair(modelId, modelId))
                    }
                }
            }
            
            // Ajouter les modèles Groq connus absents de la réponse
            val knownModels = listOf(
                "llama-3.2-11b-vision-preview",
                "llama-3.3-70b-versatile"
            )
            
            // Known models are added only if absent, so none appear twice. If the response lists
            // only "llama-3.3-70b-versatile", only the vision preview is appended.
            val existingIds = modelMap.map { it.first }.toSet()
            // existingIds is taken before this loop, so it holds only the response's ids; the
            // known list has no repeats, so that check is enough.
            for (modelId in knownModels) {
                if (!existingIds.contains(modelId)) {
                    modelMap.add(Pair(modelId, modelId))
                }
            }
            
            // Sorting happens after the merge, so the added models take their place by id.
            modelMap.sortBy { it.first }
            modelMap
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de la récupération des modèles Groq", e)
            // The exception is logged and rethrown, so callers get the original one.
            throw e
        }
    }
