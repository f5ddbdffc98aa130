/*
 * Assembles a labelled prompt from an optional title, description and raw text, then asks the
 * engine-specific KeywordExtractor call for a summary in targetLanguage and wraps the outcome in a
 * Result. A blank key, empty content, the OTHER engine and any thrown exception all become a
 * Result.failure after a log entry. Only OpenRouter also receives the onStatusUpdate callback.
 */
package com.valridex.share.util

import android.util.Log
import com.valridex.share.data.model.AiEngine

suspend fun runSummaryExtraction(
    aiApiKey: String,
    aiEngine: AiEngine,
    aiModel: String,
    targetLanguage: String,
    onStatusUpdate: ((String) -> Unit)?,
    title: String?,
    description: String?,
    rawText: String?
): Result<String> {
    if (aiApiKey.isBlank()) {
        Log.w("KeywordExtractor", "Clé API IA vide")
        return Result.failure(Exception("Clé API IA vide"))
    }

    val contentBuilder = StringBuilder()
    if (!title.isNullOrBlank()) {
        contentBuilder.append("Titre: $title\n")
    }
    if (!description.isNullOrBlank()) {
        contentBuilder.append("Description: $description\n")
    }
    if (!rawText.isNullOrBlank()) {
        // Seuls les 2000 premiers caractères du texte brut sont envoyés
        contentBuilder.append("Texte: ${rawText.take(2000)}\n")
    }

    // Trimming drops the final newline; if all three inputs are null or blank, the builder stays
    // empty and the call fails before any request is made.
    val content = contentBuilder.toString().trim()
    if (content.isBlank()) {
        Log.w("KeywordExtractor", "Contenu vide pour résumé")
        return Result.failure(Exception("Contenu vide pour résumé"))
    }

    return try {
        val summary = when (aiEngine) {
            AiEngine.GEMINI -> KeywordExtractor.extractSummaryWithGemini(content, aiApiKey, aiModel, targetLanguage)
            AiEngine.OPENAI -> KeywordExtractor.extractSummaryWithOpenAI(content, aiApiKey, aiModel, targetLanguage)
            AiEngine.GROQ -> KeywordExtractor.extractSummaryWithGroq(content, aiApiKey, aiModel, targetLanguage)
            AiEngine.OPENROUTER -> KeywordExtractor.extractSummaryWithOpenRouter(
                content,
                aiApiKey,
                aiModel,
                targetLanguage,
                onStatusUpdate
            )

            // Throwing instead of returning lets the shared catch below log it and turn it into a
            // failure.
            AiEngine.OTHER -> throw Exception("Moteur Autre non supporté pour résumé")
        }
        Result.success(summary)
    } catch (e: Exception) {
        Log.e("KeywordExtractor", "Erreur extraction résumé", e)
        Result.failure(e)
    }
}
