/*
 * Immutable settings record that holds the Valridex server URL and API key, the AI switch and
 * chosen engine, a generic AI key and model, and, for each of the Gemini, OpenAI, Groq and
 * OpenRouter providers, a key, a default model and separate model fields for keywords, summary,
 * title and video.
 */
package com.valridex.share.data.model

/**
 * Every property has a default, so AppConfig() builds a complete instance; since all fields are
 * val, changed settings come from the data class copy() rather than mutation.
 */
data class AppConfig(
    val valridexUrl: String = "",
    val apiKey: String = "",
    val aiEnabled: Boolean = false,
    val aiEngine: AiEngine = AiEngine.GEMINI,
    val aiApiKey: String = "",
    val aiModel: String = "gemini-2.0-flash-exp", // Model name configuration
    val geminiApiKey: String = "",
    val geminiModel: String = "gemini-2.0-flash-exp",
    val geminiModelKeywords: String = "",
    val geminiModelSummary: String = "",
    val geminiModelTitle: String = "",
    val geminiModelVideo: String = "",
    val openAiApiKey: String = "",
    val openAiModel: String = "gpt-3.5-turbo",
    val openAiModelKeywords: String = "",
    val openAiModelSummary: String = "",
    val openAiModelTitle: String = "",
    val openAiModelVideo: String = "",
    val groqApiKey: String = "",
    val groqModel: String = "mixtral-8x7b-32768",
    val groqModelKeywords: String = "",
    val groqModelSummary: String = "",
    val groqModelTitle: String = "",
    val groqModelVideo: String = "",
    val openRouterApiKey: String = "",
    val openRouterModel: String = "openai/gpt-3.5-turbo",
    val openRouterModelKeywords: String = "",
    val openRouterModelSummary: String = "",
    val openRouterModelTitle: String = "",
    val openRouterModelVideo: String = "",
    val languageCode: String = ""
)
