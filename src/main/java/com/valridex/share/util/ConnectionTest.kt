/*
 * Verifies that an AI engine answers with the given key and model by sending a fixed sample text
 * through KeywordExtractor.testConnectionResult under a 25-second timeout. It returns true only
 * when that call yields a non-empty list and never returns false. Every failure is logged under
 * the KeywordExtractor tag and thrown as an Exception whose message can be shown to the user.
 */
package com.valridex.share.util

import android.content.Context
import android.util.Log
import com.valridex.share.R
import com.valridex.share.data.model.AiEngine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

suspend fun runConnectionTest(
    aiEngine: AiEngine,
    aiModel: String,
    aiApiKey: String,
    context: Context
): Boolean {
    // These checks run before the try block, so their exceptions reach the caller unwrapped and
    // without the prefix added below; a model is required only for Gemini and OpenAI.
    if (aiApiKey.isBlank()) {
        val error = "Clé API IA vide pour le test"
        Log.e("KeywordExtractor", "✗ $error")
        throw Exception(error)
    }
    if (aiEngine == AiEngine.GEMINI && aiModel.isBlank()) {
        val error = "Le modèle Gemini est requis pour le test"
        Log.e("KeywordExtractor", "✗ $error")
        throw Exception(error)
    }
    if (aiEngine == AiEngine.OPENAI && aiModel.isBlank()) {
        val error = "Le modèle OpenAI est requis pour le test"
        Log.e("KeywordExtractor", "✗ $error")
        throw Exception(error)
    }
    
    try {
        val testText = "Titre: Test de connexion IA\nDescription: Ceci est un test pour vérifier que la connexion à l'API fonctionne correctement."
        val result = withTimeout(25000) {
            KeywordExtractor.testConnectionResult(
                text = testText,
                engine = aiEngine,
                model = aiModel,
                overrideApiKey = aiApiKey
            )
        }
        
        // A null result and an empty list get different localized messages, and this throw is then
        // caught and rewrapped by the generic handler below.
        if (result.isNullOrEmpty()) {
            val message = if (result == null) {
                context.getString(R.string.error_api_returned_null)
            } else {
                context.getString(R.string.error_api_no_valid_keywords, result.joinToString(", "))
            }
            Log.e("KeywordExtractor", "⚠ $message")
            throw Exception(message)
        }
        return true
    } catch (e: TimeoutCancellationException) {
        val error = "Le test de connexion a expiré (timeout de 25s). L'API est peut-être surchargée."
        Log.e("KeywordExtractor", "✗✗✗ $error")
        throw Exception(error, e)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val exceptionMsg = context.getString(R.string.error_unknown)
        val errorMsg = e.message ?: "$exceptionMsg (${e.javaClass.simpleName})"
        val keywords = listOf("API", "Quota", "Key", "Access", "timeout", "Timeout")
        // Les messages d'erreur déjà explicites sont conservés tels quels
        val baseMsg = if (e.message?.let { message -> keywords.any { message.contains(it) } } == true) {
            errorMsg
        } else {
            context.getString(R.string.error_test_failed_prefix, errorMsg)
        }
        Log.e("KeywordExtractor", "✗✗✗ $baseMsg", e)
        System.err.println("✗✗✗ $baseMsg")
        e.printStackTrace()
        throw Exception(baseMsg, e)
    }
}
