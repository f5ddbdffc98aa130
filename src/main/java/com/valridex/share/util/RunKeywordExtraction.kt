/*
 * Builds a labelled prompt from an optional title and description, then hands it to the
 * KeywordExtractor call for the chosen AI engine and returns its keyword list. A blank key, empty
 * content, the OTHER engine and any thrown exception each end in a log entry and a null result
 * rather than a throw.
 */
package com.valridex.share.util

import android.util.Log
import com.valridex.share.data.model.AiEngine

suspend fun runKeywordExtraction(
    aiApiKey: String,
    aiEngine: AiEngine,
    aiModel: String,
    title: String?,
    description: String?
): List<String>? {
    if (aiApiKey.isBlank()) {
        Log.w("KeywordExtractor", "Clé API IA vide, impossible d'extraire les mots-clés")
        return null
    }

    // Each present field gets its own labelled line, so title "A" and description "B" give "Titre:
    // A\nDescription: B" once trimmed.
    val contentBuilder = StringBuilder()
    if (!title.isNullOrBlank()) {
        contentBuilder.append("Titre: $title\n")
    }
    if (!description.isNullOrBlank()) {
        contentBuilder.append("Description: $description\n")
    }

    val content = contentBuilder.toString().trim()
    if (content.isBlank()) {
        Log.w("KeywordExtractor", "Contenu vide, impossible d'extraire les mots-clés")
        return null
    }

    return try {
        when (aiEngine) {
            AiEngine.GEMINI -> KeywordExtractor.extractWithGemini(content, aiApiKey, aiModel)
            AiEngine.OPENAI -> KeywordExtractor.extractWithOpenAI(content, aiApiKey, aiModel)
            AiEngine.GROQ -> KeywordExtractor.extractWithGroq(content, aiApiKey, aiModel)
            AiEngine.OPENROUTER -> KeywordExtractor.extractWithOpenRouter(content, aiApiKey, aiModel)
            AiEngine.OTHER -> {
                Log.w("KeywordExtractor", "Moteur IA 'Autre' non supporté pour l'extraction de mots-clés")
                null
            }
        }
    } catch (e: Exception) {
        Log.e("KeywordExtractor", "Erreur lors de l'extraction des mots-clés", e)
        null
    }
}
