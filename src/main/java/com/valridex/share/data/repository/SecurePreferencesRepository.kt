/*
 * Persists the app's configuration in an encrypted SharedPreferences file whose master key lives
 * in the Android Keystore, and rebuilds it as an AppConfig. saveConfig writes every AppConfig
 * field in one editor batch. loadConfig reads the fields back with defaults for missing keys and,
 * in memory only, copies a legacy shared AI key onto the active engine's own key when that key is
 * blank. Small getters and setters read or write single keys such as language code and night mode,
 * and clearConfig empties the whole file. Both directions use the companion's key constants, so
 * they stay in step only while those names match.
 */
package com.valridex.share.data.repository

import android.content.Context
import android.content.SharedPreferences

import androidx.appcompat.app.AppCompatDelegate
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.valridex.share.data.model.AiEngine
import com.valridex.share.data.model.AppConfig

/**
 * Secure repository for storing sensitive configuration data
 * using Android's EncryptedSharedPreferences with Android KeyStore
 */
class SecurePreferencesRepository(context: Context) {
    
    /**
     * Built each time a repository is constructed; the builder reuses the existing Keystore entry
     * when there is one, so a new instance can decrypt data written by an earlier one.
     */
    private val masterKey: MasterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    
    /**
     * Key names use deterministic SIV encryption, so the same plain key always maps to the same
     * stored name and lookups work; values use GCM. Nothing here catches an exception from create,
     * so one would propagate out of the constructor.
     */
    private val encryptedPrefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        PREF_NAME,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    
    /**
     * Save encrypted app configuration
     */
    fun saveConfig(config: AppConfig) {
        // All puts share one editor and take effect together on apply(), which updates the
        // in-memory copy at once and writes to disk in the background. Night mode is not part of
        // this batch, so saving a config leaves it as it was.
        encryptedPrefs.edit().apply {
            putString(KEY_VALRIDEX_URL, config.valridexUrl)
            putString(KEY_API_KEY, config.apiKey)
            putBoolean(KEY_AI_ENABLED, config.aiEnabled)
            
            // Active Engine & Legacy
            putString(KEY_AI_ENGINE, config.aiEngine.name)
            // The legacy pair is written back from the config, so whatever loadConfig returned as
            // aiApiKey and aiModel stays on disk.
            putString(KEY_AI_API_KEY, config.aiApiKey)
            putString(KEY_AI_MODEL, config.aiModel)

            // Gemini
            putString(KEY_GEMINI_API_KEY, config.geminiApiKey)
            putString(KEY_GEMINI_MODEL, config.geminiModel)
            putString(KEY_GEMINI_MODEL_KEYWORDS, config.geminiModelKeywords)
            putString(KEY_GEMINI_MODEL_SUMMARY, config.geminiModelSummary)
            putString(KEY_GEMINI_MODEL_TITLE, config.geminiModelTitle)
            putString(KEY_GEMINI_MODEL_VIDEO, config.geminiModelVideo)

            // OpenAI
            putString(KEY_OPENAI_API_KEY, config.openAiApiKey)
            putString(KEY_OPENAI_MODEL, config.openAiModel)
            putString(KEY_OPENAI_MODEL_KEYWORDS, config.openAiModelKeywords)
            putString(KEY_OPENAI_MODEL_SUMMARY, config.openAiModelSummary)
            putString(KEY_OPENAI_MODEL_TITLE, config.openAiModelTitle)
            putString(KEY_OPENAI_MODEL_VIDEO, config.openAiModelVideo)

            // Groq
            putString(KEY_GROQ_API_KEY, config.groqApiKey)
            putString(KEY_GROQ_MODEL, config.groqModel)
            putString(KEY_GROQ_MODEL_KEYWORDS, config.groqModelKeywords)
            putString(KEY_GROQ_MODEL_SUMMARY, config.groqModelSummary)
            putString(KEY_GROQ_MODEL_TITLE, config.groqModelTitle)
            putString(KEY_GROQ_MODEL_VIDEO, config.groqModelVideo)

            // OpenRouter
            putString(KEY_OPENROUTER_API_KEY, config.openRouterApiKey)
            putString(KEY_OPENROUTER_MODEL, config.openRouterModel)
            putString(KEY_OPENROUTER_MODEL_KEYWORDS, config.openRouterModelKeywords)
            putString(KEY_OPENROUTER_MODEL_SUMMARY, config.openRouterModelSummary)
            putString(KEY_OPENROUTER_MODEL_TITLE, config.openRouterModelTitle)
            putString(KEY_OPENROUTER_MODEL_VIDEO, config.openRouterModelVideo)

            // saveLanguageCode writes the same key on its own, so whichever of the two calls runs
            // later wins.
            putString(KEY_LANGUAGE_CODE, config.languageCode)
            apply()
        }
    }
    
    /**
     * Load encrypted app configuration
     */
    fun loadConfig(): AppConfig {
        // The engine is stored by enum name. valueOf throws for a name that is not an AiEngine
        // constant, for example after a constant is renamed, and the catch then picks GEMINI, the
        // same engine used when nothing is stored.
        val engine = try {
            com.valridex.share.data.model.AiEngine.valueOf(encryptedPrefs.getString(KEY_AI_ENGINE, "GEMINI") ?: "GEMINI")
        } catch (_: Exception) {
            com.valridex.share.data.model.AiEngine.GEMINI
        }

        // Legacy keys for migration
        var legacyApiKey = encryptedPrefs.getString(KEY_AI_API_KEY, "") ?: ""
        var legacyModel = encryptedPrefs.getString(KEY_AI_MODEL, "gemini-2.0-flash-exp") ?: "gemini-2.0-flash-exp"

        // Gemini
        var geminiApiKey = encryptedPrefs.getString(KEY_GEMINI_API_KEY, "") ?: ""
        // The per-task model keys (keywords, summary, title, video) default to an empty string,
        // unlike the main model key, which has a concrete default.
        var geminiModel = encryptedPrefs.getString(KEY_GEMINI_MODEL, "gemini-2.0-flash-exp") ?: "gemini-2.0-flash-exp"
        val geminiModelKeywords = encryptedPrefs.getString(KEY_GEMINI_MODEL_KEYWORDS, "") ?: ""
        val geminiModelSummary = encryptedPrefs.getString(KEY_GEMINI_MODEL_SUMMARY, "") ?: ""
        val geminiModelTitle = encryptedPrefs.getString(KEY_GEMINI_MODEL_TITLE, "") ?: ""
        val geminiModelVideo = encryptedPrefs.getString(KEY_GEMINI_MODEL_VIDEO, "") ?: ""

        // OpenAI
        var openAiApiKey = encryptedPrefs.getString(KEY_OPENAI_API_KEY, "") ?: ""
        var openAiModel = encryptedPrefs.getString(KEY_OPENAI_MODEL, "gpt-3.5-turbo") ?: "gpt-3.5-turbo"
        val openAiModelKeywords = encryptedPrefs.getString(KEY_OPENAI_MODEL_KEYWORDS, "") ?: ""
        val openAiModelSummary = encryptedPrefs.getString(KEY_OPENAI_MODEL_SUMMARY, "") ?: ""
        val openAiModelTitle = encryptedPrefs.getString(KEY_OPENAI_MODEL_TITLE, "") ?: ""
        val openAiModelVideo = encryptedPrefs.getString(KEY_OPENAI_MODEL_VIDEO, "") ?: ""

        // Groq
        var groqApiKey = encryptedPrefs.getString(KEY_GROQ_API_KEY, "") ?: ""
        var groqModel = encryptedPrefs.getString(KEY_GROQ_MODEL, "mixtral-8x7b-32768") ?: "mixtral-8x7b-32768"
        val groqModelKeywords = encryptedPrefs.getString(KEY_GROQ_MODEL_KEYWORDS, "") ?: ""
        val groqModelSummary = encryptedPrefs.getString(KEY_GROQ_MODEL_SUMMARY, "") ?: ""
        val groqModelTitle = encryptedPrefs.getString(KEY_GROQ_MODEL_TITLE, "") ?: ""
        val groqModelVideo = encryptedPrefs.getString(KEY_GROQ_MODEL_VIDEO, "") ?: ""

        // OpenRouter
        val openRouterApiKey = encryptedPrefs.getString(KEY_OPENROUTER_API_KEY, "") ?: ""
        // OpenRouter values are vals because no migration branch below covers that engine.
        val openRouterModel = encryptedPrefs.getString(KEY_OPENROUTER_MODEL, "openai/gpt-3.5-turbo") ?: "openai/gpt-3.5-turbo"
        val openRouterModelKeywords = encryptedPrefs.getString(KEY_OPENROUTER_MODEL_KEYWORDS, "") ?: ""
        val openRouterModelSummary = encryptedPrefs.getString(KEY_OPENROUTER_MODEL_SUMMARY, "") ?: ""
        val openRouterModelTitle = encryptedPrefs.getString(KEY_OPENROUTER_MODEL_TITLE, "") ?: ""
        val openRouterModelVideo = encryptedPrefs.getString(KEY_OPENROUTER_MODEL_VIDEO, "") ?: ""

        // Migration: If active engine matches and specific key is empty but legacy key exists, migrate it
        if (engine == com.valridex.share.data.model.AiEngine.GEMINI && geminiApiKey.isBlank() && legacyApiKey.isNotBlank()) {
            geminiApiKey = legacyApiKey
            geminiModel = legacyModel
        } else if (engine == com.valridex.share.data.model.AiEngine.OPENAI && openAiApiKey.isBlank() && legacyApiKey.isNotBlank()) {
            openAiApiKey = legacyApiKey
            openAiModel = legacyModel
        } else if (engine == com.valridex.share.data.model.AiEngine.GROQ && groqApiKey.isBlank() && legacyApiKey.isNotBlank()) {
            groqApiKey = legacyApiKey
            groqModel = legacyModel
        }

        // The legacy values pass through unchanged as aiApiKey and aiModel. After a save the
        // legacy keys therefore remain, and a blank engine key is filled from them again on the
        // next load.
        return AppConfig(
            valridexUrl = encryptedPrefs.getString(KEY_VALRIDEX_URL, "") ?: "",
            apiKey = encryptedPrefs.getString(KEY_API_KEY, "") ?: "",
            aiEnabled = encryptedPrefs.getBoolean(KEY_AI_ENABLED, false),
            
            aiEngine = engine,
            aiApiKey = legacyApiKey,
            aiModel = legacyModel,

            geminiApiKey = geminiApiKey,
            geminiModel = geminiModel,
            geminiModelKeywords = geminiModelKeywords,
            geminiModelSummary = geminiModelSummary,
            geminiModelTitle = geminiModelTitle,
            geminiModelVideo = geminiModelVideo,

            openAiApiKey = openAiApiKey,
            openAiModel = openAiModel,
            openAiModelKeywords = openAiModelKeywords,
            openAiModelSummary = openAiModelSummary,
            openAiModelTitle = openAiModelTitle,
            openAiModelVideo = openAiModelVideo,

            groqApiKey = groqApiKey,
            groqModel = groqModel,
            groqModelKeywords = groqModelKeywords,
            groqModelSummary = groqModelSummary,
            groqModelTitle = groqModelTitle,
            groqModelVideo = groqModelVideo,

            openRouterApiKey = openRouterApiKey,
            openRouterModel = openRouterModel,
            openRouterModelKeywords = openRouterModelKeywords,
            openRouterModelSummary = openRouterModelSummary,
            openRouterModelTitle = openRouterModelTitle,
            openRouterModelVideo = openRouterModelVideo,
            languageCode = encryptedPrefs.getString(KEY_LANGUAGE_CODE, "") ?: ""
        )
    }
    
    /**
     * Get Valridex URL
     */
    fun getValridexUrl(): String = encryptedPrefs.getString(KEY_VALRIDEX_URL, "") ?: ""
    
    /**
     * Get API Key
     */
    fun getApiKey(): String = encryptedPrefs.getString(KEY_API_KEY, "") ?: ""
    
    /**
     * Get Language Code
     */
    fun getLanguageCode(): String = encryptedPrefs.getString(KEY_LANGUAGE_CODE, "") ?: ""
    
    /**
     * Save Language Code
     */
    fun saveLanguageCode(languageCode: String) {
        // Writes only this key; every other stored field is left as it is.
        encryptedPrefs.edit().putString(KEY_LANGUAGE_CODE, languageCode).apply()
    }

    /**
     * Save Night Mode
     */
    fun saveNightMode(mode: Int) {
        // Stored as a plain Int and returned unchanged by getNightMode, which MainActivity passes
        // to setDefaultNightMode.
        encryptedPrefs.edit().putInt(KEY_NIGHT_MODE, mode).apply()
    }
    
    /**
     * Get Night Mode
     */
    fun getNightMode(): Int {
        // Yields follow-system when no mode was ever saved, including after clearConfig.
        return encryptedPrefs.getInt(KEY_NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
    
    /**
     * Clear all stored configuration.
     */
    fun clearConfig() {
        // Removes every key in the file, night mode and language included, so a later loadConfig
        // returns only its defaults.
        encryptedPrefs.edit().clear().apply()
    }
    
    /**
     * These strings are the names stored on disk. Changing one leaves the old value unreachable
     * under the new name, and changing PREF_NAME opens a different file.
     */
    companion object {
        private const val PREF_NAME = "valridex_share_encrypted_prefs"
        private const val KEY_VALRIDEX_URL = "valridex_url"
        private const val KEY_API_KEY = "api_key"
        private const val KEY_AI_ENABLED = "ai_enabled"

        private const val KEY_AI_ENGINE = "ai_engine"
        private const val KEY_AI_API_KEY = "ai_api_key" // legacy/generic
        private const val KEY_AI_MODEL = "ai_model" // legacy/generic

        // Gemini
        private const val KEY_GEMINI_API_KEY = "gemini_api_key"
        private const val KEY_GEMINI_MODEL = "gemini_model"
        private const val KEY_GEMINI_MODEL_KEYWORDS = "gemini_model_keywords"
        private const val KEY_GEMINI_MODEL_SUMMARY = "gemini_model_summary"
        private const val KEY_GEMINI_MODEL_TITLE = "gemini_model_title"
        private const val KEY_GEMINI_MODEL_VIDEO = "gemini_model_video"

        // OpenAI
        private const val KEY_OPENAI_API_KEY = "openai_api_key"
        private const val KEY_OPENAI_MODEL = "openai_model"
        private const val KEY_OPENAI_MODEL_KEYWORDS = "openai_model_keywords"
        private const val KEY_OPENAI_MODEL_SUMMARY = "openai_model_summary"
        private const val KEY_OPENAI_MODEL_TITLE = "openai_model_title"
        private const val KEY_OPENAI_MODEL_VIDEO = "openai_model_video"

        // Groq
        private const val KEY_GROQ_API_KEY = "groq_api_key"
        private const val KEY_GROQ_MODEL = "groq_model"
        private const val KEY_GROQ_MODEL_KEYWORDS = "groq_model_keywords"
        private const val KEY_GROQ_MODEL_SUMMARY = "groq_model_summary"
        private const val KEY_GROQ_MODEL_TITLE = "groq_model_title"
        private const val KEY_GROQ_MODEL_VIDEO = "groq_model_video"

        // OpenRouter
        private const val KEY_OPENROUTER_API_KEY = "openrouter_api_key"
        private const val KEY_OPENROUTER_MODEL = "openrouter_model"
        private const val KEY_OPENROUTER_MODEL_KEYWORDS = "openrouter_model_keywords"
        private const val KEY_OPENROUTER_MODEL_SUMMARY = "openrouter_model_summary"
        private const val KEY_OPENROUTER_MODEL_TITLE = "openrouter_model_title"
        private const val KEY_OPENROUTER_MODEL_VIDEO = "openrouter_model_video"

        private const val KEY_LANGUAGE_CODE = "language_code"
        private const val KEY_NIGHT_MODE = "night_mode"
    }

}
