/*
 * Lists the AI engines; OTHER gets no title request and blank per-task models.
 */
package com.valridex.share.data.model

/**
 * The AI engines the app can call. The name is what the settings store, so a renamed constant
 * falls back to GEMINI on load.
 */
enum class AiEngine {
    GEMINI,
    OPENAI,
    GROQ,
    OPENROUTER,
    OTHER
}
