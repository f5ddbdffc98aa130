/*
 * Fetches the Gemini model list with an API key and turns it into (id, display name) pairs sorted
 * by id. It runs on Dispatchers.IO and uses KeywordExtractor's shared OkHttp client, so that
 * client's timeouts and its URL-redirect interceptor apply here too.
 */
package com.valridex.share.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

private const val TAG = "KeywordExtractor"

internal suspend fun fetchAvailableGeminiModels(apiKey: String): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        if (apiKey.isBlank()) {
            Log.w(TAG, "Clé API vide, impossible de récupérer les modèles")
            return@withContext emptyList()
        }
        
        try {
            // The key is sent as a query parameter, and no authorization header is set.
            val url = "https://generativelanguage.googleapis.com/v1beta/models?key=$apiKey"
            
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            
            // execute() blocks, which is why the whole body runs inside
            // withContext(Dispatchers.IO).
            val response = KeywordExtractor.client.newCall(request).execute()
            val responseBody = response.body?.string()
            val statusCode = response.code
            
            // A blank key gives an empty list, but an HTTP failure throws with up to 500
            // characters of the body.
            if (!response.isSuccessful) {
                val errorMsg = responseBody?.take(500) ?: "Aucun message"
                val errorMessage = "Erreur lors de la récupération des modèles: Code $statusCode - $errorMsg"
                Log.e(TAG, "✗ $errorMessage")
                throw Exception(errorMessage)
            }
            
            // A null body becomes an empty string, which JSONObject rejects. That exception is
            // rethrown below.
            val jsonResponse = JSONObject(responseBody ?: "")
            // A response with no models array gives an empty list, not an error.
            val models = jsonResponse.optJSONArray("models") ?: org.json.JSONArray()
            
            val modelMap = mutableListOf<Pair<String, String>>()
            for (i in 0 until models.length()) {
                // Array elements that are not objects are skipped.
                models.optJSONObject(i)?.let {
                    // The "models/" prefix is stripped, so "models/gemini-x" becomes "gemini-x".
                    // Only "gemini-" ids are kept, and displayName falls back to the id.
                    val modelName = it.optString("name")?.removePrefix("models/") ?: return@let
                    if (modelName.startsWith("gemini-")) {
                        modelMap.add(Pair(modelName, it.optString("displayName", modelName)))
                    }
                }
            }
            // Sorted by id so the list order stays stable.
            modelMap.sortBy { it.first }
            modelMap
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de la récupération des modèles Gemini", e)
            // The catch only logs, so HTTP, network and parse errors all reach the caller
            // unchanged.
            throw e
        }
    }
