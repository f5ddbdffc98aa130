/*
 * Builds the text to analyse from a shared item's description and raw text, then sends it to the
 * chosen engine through KeywordExtractor's per-engine title calls. It runs on Dispatchers.IO, so
 * it can be called from the main thread.
 */
package com.valridex.share.util

import android.util.Log
import com.valridex.share.data.model.AiEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "KeywordExtractor"

/**
 * Returns null instead of throwing for a blank key, empty content, the OTHER engine or any
 * provider exception.
 */
internal suspend fun extractTitle(aiApiKey: String, aiEngine: AiEngine, aiModel: String, description: String?, rawText: String?): String? = withContext(Dispatchers.IO) {
        // A blank key stops here, before any content is built.
        if (aiApiKey.isBlank()) {
            Log.w(TAG, "Clé API IA vide, impossible d'extraire le titre")
            return@withContext null
        }
        
        // Préparer le contenu à analyser (description de priorité, puis texte brut)
        val content = buildString {
            // Blank strings count as absent. Example: description "Hello" with rawText null gives
            // the content "Description: Hello" once the trailing newline is trimmed.
            description?.takeIf { it.isNotBlank() }?.let {
                append("Description: $it\n")
            }
                rawText?.takeIf { it.isNotBlank() }?.let {
                    // Only the raw text is capped at 2000 characters. The description is sent
                    // whole and placed first.
                    append("Texte: ${it.take(2000)}\n") // Limiter à 2000 caractères
                }
            }.trim()
        
            // When both inputs are null or blank, this returns null before any request is made.
            if (content.isBlank()) {
                Log.w(TAG, "Contenu vide, impossible d'extraire le titre")
                return@withContext null
            }
        
            try {
                // The engine picks the KeywordExtractor call, and each one returns the reply's
                // first non-blank line, cut to 120 characters, or null.
                when (aiEngine) {
                    AiEngine.GEMINI -> KeywordExtractor.extractTitleWithGemini(content, aiApiKey, aiModel)
                    AiEngine.OPENAI -> KeywordExtractor.extractTitleWithOpenAI(content, aiApiKey, aiModel)
                    AiEngine.GROQ -> KeywordExtractor.extractTitleWithGroq(content, aiApiKey, aiModel)
                    AiEngine.OPENROUTER -> KeywordExtractor.extractTitleWithOpenRouter(content, aiApiKey, aiModel)
                    // OTHER has no title call, so it gives null without a request.
                    AiEngine.OTHER -> {
                        Log.w(TAG, "Moteur IA 'Autre' non supporté pour le titre")
                        null
                    }
                }
            } catch (e: Exception) {
                // The error is logged and swallowed, so callers only ever see null.
                Log.e(TAG, "Erreur lors de l'extraction du titre", e)
                null
            }
        }
