/*
 * Sends notes to a Valridex server over Retrofit and reports the outcome as a Result instead of
 * throwing. Each call switches to Dispatchers.IO, builds a fresh API service for the given
 * baseUrl, and posts a ValridexNoteUpsertRequest through upsertNote with the apiKey. A non-2xx
 * response and each caught exception become Result.failure with a French message built from the
 * HTTP code and the error body.
 */
package com.valridex.share.data.repository

import android.util.Log
import com.valridex.share.data.api.ValridexApiClient
import com.valridex.share.data.model.ValridexNoteUpsertRequest
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ValridexRepository {
    
    /**
     * Sends a fixed test note whose third request argument is true, so success means the server
     * accepted a real upsert with this URL and key.
     */
    suspend fun testConnection(baseUrl: String, apiKey: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val apiService = ValridexApiClient.create(baseUrl)
            val request = ValridexNoteUpsertRequest(
                content = "Test de connexion Valridex Digest\n\n#test #connexion",
                0,
                true
            )
            
            val response = apiService.upsertNote(apiKey, request)
            
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                // Reading the error body can throw, so it falls back to the status message; for
                // example, a 401 with body "invalid key" becomes "Échec de la connexion: 401 -
                // invalid key".
                val errorBody = try {
                    response.errorBody()?.string() ?: response.message()
                } catch (e: Exception) {
                    response.message()
                }
                Result.failure(Exception("Échec de la connexion: ${response.code()} - $errorBody"))
            }
        } catch (e: retrofit2.HttpException) {
            // HttpException is not an IOException, so it must be caught here before the generic
            // Exception branch would absorb it.
            val errorBody = try {
                e.response()?.errorBody()?.string() ?: e.message
            } catch (ex: Exception) {
                e.message
            }
            Result.failure(Exception("Erreur HTTP: ${e.code()} - $errorBody"))
        } catch (e: java.io.IOException) {
            Result.failure(Exception("Erreur réseau: ${e.message}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Same request flow as testConnection, but with the caller's content and false as the third
     * argument, plus logging on each failure path.
     */
    suspend fun sendNote(
        baseUrl: String,
        apiKey: String,
        content: String,
        tags: List<String>
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val apiService = ValridexApiClient.create(baseUrl)
            val request = ValridexNoteUpsertRequest(
                content = content,
                0,
                false
            )
            
            val gson = Gson()
            val requestJson = gson.toJson(request)
            
            val response = apiService.upsertNote(apiKey, request)
            
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                // The body is consumed by string(), so it is read once here and reused in both the
                // log and the failure message.
                val errorBody = try {
                    response.errorBody()?.string() ?: "Aucun message d'erreur"
                } catch (e: Exception) {
                    "Impossible de lire le body d'erreur: ${e.message}"
                }
                
                Log.e("ValridexRepository", "✗ Échec HTTP ${response.code()}: $errorBody")
                Log.e("ValridexRepository", "Headers de réponse: ${response.headers()}")
                
                Result.failure(Exception("Échec de l'envoi (${response.code()}): $errorBody"))
            }
        } catch (e: retrofit2.HttpException) {
            val errorBody = try {
                e.response()?.errorBody()?.string() ?: e.message ?: "Erreur inconnue"
            } catch (ex: Exception) {
                e.message ?: "Erreur lors de la lecture de la réponse"
            }
            
            Log.e("ValridexRepository", "✗ Erreur HTTP ${e.code()}: $errorBody", e)
            Result.failure(Exception("Erreur HTTP: ${e.code()} - $errorBody"))
        } catch (e: java.io.IOException) {
            Log.e("ValridexRepository", "✗ Erreur réseau: ${e.message}", e)
            Result.failure(Exception("Erreur réseau: ${e.message}"))
        } catch (e: Exception) {
            // Exceptions not matched above are returned unchanged rather than wrapped.
            Log.e("ValridexRepository", "✗ Erreur inattendue: ${e.message}", e)
            Result.failure(e)
        }
    }
}
