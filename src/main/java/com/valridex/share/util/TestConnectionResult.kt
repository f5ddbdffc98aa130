/*
 * Runs a test extraction through the KeywordExtractor routine for the chosen engine, always
 * passing true as the last argument, and returns that result. AiEngine.OTHER is logged as
 * unsupported and yields null.
 */
package com.valridex.share.util

import android.util.Log

import com.valridex.share.data.model.AiEngine

suspend fun testConnectionResult(
    aiEngine: AiEngine,
    aiModel: String,
    testContent: String,
    aiApiKey: String
): List<String>? {
    // This when has no else branch, so any new AiEngine value needs its own case here before the
    // code compiles.
    return when (aiEngine) {
        AiEngine.GEMINI -> KeywordExtractor.extractWithGemini(testContent, aiApiKey, aiModel, true)
        AiEngine.OPENAI -> KeywordExtractor.extractWithOpenAI(testContent, aiApiKey, aiModel, true)
        AiEngine.GROQ -> KeywordExtractor.extractWithGroq(testContent, aiApiKey, aiModel, true)
        AiEngine.OPENROUTER -> KeywordExtractor.extractWithOpenRouter(testContent, aiApiKey, aiModel, true)
        AiEngine.OTHER -> {
            Log.e("KeywordExtractor", "✗ Moteur IA 'Autre' non supporté pour le test")
            null
        }
    }
}
