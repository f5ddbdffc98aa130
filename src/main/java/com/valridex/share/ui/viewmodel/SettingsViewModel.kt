/*
 * Holds the settings form as a single AppConfig in LiveData, loaded from
 * SecurePreferencesRepository when the ViewModel is built, and applies each UI edit by replacing
 * that value with a modified copy. AI settings exist twice: a working pair (aiApiKey, aiModel)
 * that the form edits and that tests and saves use, and per-engine fields. Choosing an engine
 * refills the working pair from that engine's fields, and each edit writes to both. Network jobs
 * (the Valridex connection test, the AI connection test and the model-list fetch) run in
 * viewModelScope, raise isLoading, and report through Result-typed LiveData. saveConfig stores the
 * config only after the Valridex connection test succeeds, while the language and night mode are
 * written to storage at once.
 */
package com.valridex.share.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.valridex.share.R
import com.valridex.share.data.model.AppConfig
import com.valridex.share.data.repository.ValridexRepository
import com.valridex.share.data.repository.SecurePreferencesRepository
import kotlinx.coroutines.launch

/**
 * ViewModel for the settings.
 * Manages the state of settings (Valridex URL, API Key, AI keywords).
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Only store this ViewModel touches: it is read at init, written by saveConfig after a
     * successful connection test, and written directly for the language and night mode.
     */
    private val securePrefs = SecurePreferencesRepository(application)
    /**
     * Used by testConnection and saveConfig, both of which treat its testConnection as returning a
     * Result rather than throwing for a failed check.
     */
    private val valridexRepository = ValridexRepository()

    // Configuration state
    private val _config = MutableLiveData<AppConfig>()
    /**
     * Every update method replaces the whole value with a copy, so observers get a new object for
     * each edit. Setting value this way must happen on the main thread.
     */
    val config: LiveData<AppConfig> = _config

    // Connection test status for Valridex
    private val _testConnectionResult = MutableLiveData<Result<Unit>?>()
    /**
     * Null means no result yet. testConnection sets it back to null before each new test, so an
     * observer can tell a fresh outcome from the previous one.
     */
    val testConnectionResult: LiveData<Result<Unit>?> = _testConnectionResult

    // Connection status for AI Keywords
    private val _testAiConnectionResult = MutableLiveData<Result<Unit>?>()
    /**
     * Same null-then-result cycle as testConnectionResult, driven by testAiConnection.
     */
    val testAiConnectionResult: LiveData<Result<Unit>?> = _testAiConnectionResult

    // Save status
    private val _saveResult = MutableLiveData<Result<Unit>?>()
    /**
     * Never reset to null here, so LiveData hands the last save outcome to any observer that
     * subscribes later.
     */
    val saveResult: LiveData<Result<Unit>?> = _saveResult

    // Loading state
    private val _isLoading = MutableLiveData<Boolean>()
    /**
     * Shared by the model fetch, the Valridex test, the AI test and the save. Each sets it true
     * before launching and false when its coroutine ends.
     */
    val isLoading: LiveData<Boolean> = _isLoading

    // Available models
    private val _availableModels = MutableLiveData<List<Pair<String, String>>>()
    /**
     * Filled by the engine-specific fetchers. It becomes an empty list when the key is blank, the
     * engine is OTHER or the fetch throws.
     */
    val availableModels: LiveData<List<Pair<String, String>>> = _availableModels

    // Whether the AI configuration has been validated
    private val _isAiValidated = MutableLiveData<Boolean>(true)
    /**
     * Starts true and is set true again by loadConfig, so stored settings count as validated.
     * Engine, key and model edits set it to false, and only a successful testAiConnection sets it
     * back to true.
     */
    val isAiValidated: LiveData<Boolean> = _isAiValidated

    /**
     * Loading in init means later edits start from stored values rather than from a default
     * AppConfig.
     */
    init {
        loadConfig()
    }

    /**
     * Loads existing configuration.
     */
    fun loadConfig() {
        // Overwrites any unsaved edits in the form with what is in storage.
        _config.value = securePrefs.loadConfig()
        // No test is run here; reloaded settings are simply treated as already validated.
        _isAiValidated.value = true
    }

    /**
     * Updates the Valridex URL.
     */
    fun updateValridexUrl(url: String) {
        // If no config is present, the edit is applied to a default AppConfig so it is not lost.
        // The other plain setters follow the same pattern, unlike the purpose-specific model
        // setters further down, which return instead.
        val currentConfig = _config.value ?: AppConfig()
        _config.value = currentConfig.copy(valridexUrl = url)
    }

    /**
     * Updates the API Key.
     */
    fun updateApiKey(apiKey: String) {
        val currentConfig = _config.value ?: AppConfig()
        _config.value = currentConfig.copy(apiKey = apiKey)
    }

    /**
     * Enables or disables the AI keywords feature.
     */
    fun updateAiEnabled(enabled: Boolean) {
        val currentConfig = _config.value ?: AppConfig()
        _config.value = currentConfig.copy(aiEnabled = enabled)
    }

    /**
     * Updates the AI engine and restores the corresponding API key and model.
     */
    fun updateAiEngine(engine: com.valridex.share.data.model.AiEngine) {
        // The engine's stored key and model are copied into the working pair. For example, going
        // from GEMINI to GROQ sets aiApiKey to groqApiKey and aiModel to groqModel, and
        // geminiApiKey is left untouched, so switching back to GEMINI restores it.
        val currentConfig = _config.value ?: AppConfig()
        
        // Get the associated key and model for the selected engine
        val apiKey = when (engine) {
            com.valridex.share.data.model.AiEngine.GEMINI -> currentConfig.geminiApiKey
            com.valridex.share.data.model.AiEngine.OPENAI -> currentConfig.openAiApiKey
            com.valridex.share.data.model.AiEngine.GROQ -> currentConfig.groqApiKey
            com.valridex.share.data.model.AiEngine.OPENROUTER -> currentConfig.openRouterApiKey
            // OTHER has no per-engine fields, so its working key and model start as empty strings
            // every time it is selected.
            com.valridex.share.data.model.AiEngine.OTHER -> ""
        }
        
        val model = when (engine) {
            com.valridex.share.data.model.AiEngine.GEMINI -> currentConfig.geminiModel
            com.valridex.share.data.model.AiEngine.OPENAI -> currentConfig.openAiModel
            com.valridex.share.data.model.AiEngine.GROQ -> currentConfig.groqModel
            com.valridex.share.data.model.AiEngine.OPENROUTER -> currentConfig.openRouterModel
            com.valridex.share.data.model.AiEngine.OTHER -> ""
        }
        
        // The engine and the working pair change in one copy, so observers never see the new
        // engine alongside the previous engine's key.
        _config.value = currentConfig.copy(
            aiEngine = engine,
            aiApiKey = apiKey,
            aiModel = model
        )
        _isAiValidated.value = false  // Reset validation when engine changes
    }

    /**
     * Updates the API Key for the selected AI engine.
     * Saves to both the UI field and the specific engine field.
     */
    fun updateAiApiKey(aiApiKey: String) {
        // The key goes into the working field and into the current engine's own field, which is
        // what lets updateAiEngine restore it later. For OTHER only the working field changes, so
        // its key is cleared the next time OTHER is selected.
        val currentConfig = _config.value ?: AppConfig()
        val updatedConfig = when (currentConfig.aiEngine) {
            com.valridex.share.data.model.AiEngine.GEMINI -> 
                currentConfig.copy(
                    aiApiKey = aiApiKey,
                    geminiApiKey = aiApiKey
                )
            com.valridex.share.data.model.AiEngine.OPENAI -> 
                currentConfig.copy(
                    aiApiKey = aiApiKey,
                    openAiApiKey = aiApiKey
                )
            com.valridex.share.data.model.AiEngine.GROQ -> 
                currentConfig.copy(
                    aiApiKey = aiApiKey,
                    groqApiKey = aiApiKey
                )
            com.valridex.share.data.model.AiEngine.OPENROUTER -> 
                currentConfig.copy(
                    aiApiKey = aiApiKey,
                    openRouterApiKey = aiApiKey
                )
            com.valridex.share.data.model.AiEngine.OTHER -> 
                currentConfig.copy(aiApiKey = aiApiKey)
        }
        _config.value = updatedConfig
        // Any change to the key clears validation, even when the new key equals the old one.
        _isAiValidated.value = false  // Reset validation when API Key changes
    }

    /**
     * Updates the model for the selected AI engine.
     * Saves to both the UI field and the specific engine field.
     */
    fun updateAiModel(aiModel: String) {
        // Same two-place write as updateAiApiKey, applied to the model. An OTHER model lives only
        // in aiModel.
        val currentConfig = _config.value ?: AppConfig()
        val updatedConfig = when (currentConfig.aiEngine) {
            com.valridex.share.data.model.AiEngine.GEMINI -> 
                currentConfig.copy(
                    aiModel = aiModel,
                    geminiModel = aiModel
                )
            com.valridex.share.data.model.AiEngine.OPENAI -> 
                currentConfig.copy(
                    aiModel = aiModel,
                    openAiModel = aiModel
                )
            com.valridex.share.data.model.AiEngine.GROQ -> 
                currentConfig.copy(
                    aiModel = aiModel,
                    groqModel = aiModel
                )
            com.valridex.share.data.model.AiEngine.OPENROUTER -> 
                currentConfig.copy(
                    aiModel = aiModel,
                    openRouterModel = aiModel
                )
            com.valridex.share.data.model.AiEngine.OTHER -> 
                currentConfig.copy(aiModel = aiModel)
        }
        _config.value = updatedConfig
        _isAiValidated.value = false  // Reset validation when model changes
    }

    /**
     * Updates keywords model for the selected AI engine.
     */
    fun updateAiModelKeywords(model: String) {
        // The keywords, summary, title and video setters change only the current engine's
        // purpose-specific field. They leave aiModel and isAiValidated as they are.
        val currentConfig = _config.value ?: return  // Don't create config for model changes
        val updatedConfig = when (currentConfig.aiEngine) {
            com.valridex.share.data.model.AiEngine.GEMINI -> 
                currentConfig.copy(geminiModelKeywords = model)
            com.valridex.share.data.model.AiEngine.OPENAI -> 
                currentConfig.copy(openAiModelKeywords = model)
            com.valridex.share.data.model.AiEngine.GROQ -> 
                currentConfig.copy(groqModelKeywords = model)
            com.valridex.share.data.model.AiEngine.OPENROUTER -> 
                currentConfig.copy(openRouterModelKeywords = model)
            // OTHER keeps the config unchanged, but assigning the same object still notifies
            // observers.
            com.valridex.share.data.model.AiEngine.OTHER -> currentConfig
        }
        _config.value = updatedConfig
    }

    /**
     * Updates summary model for the selected AI engine.
     */
    fun updateAiModelSummary(model: String) {
        // Same flow as updateAiModelKeywords, writing the current engine's summary model field.
        val currentConfig = _config.value ?: return  // Don't create config for model changes
        val updatedConfig = when (currentConfig.aiEngine) {
            com.valridex.share.data.model.AiEngine.GEMINI -> 
                currentConfig.copy(geminiModelSummary = model)
            com.valridex.share.data.model.AiEngine.OPENAI -> 
                currentConfig.copy(openAiModelSummary = model)
            com.valridex.share.data.model.AiEngine.GROQ -> 
                currentConfig.copy(groqModelSummary = model)
            com.valridex.share.data.model.AiEngine.OPENROUTER -> 
                currentConfig.copy(openRouterModelSummary = model)
            com.valridex.share.data.model.AiEngine.OTHER -> currentConfig
        }
        _config.value = updatedConfig
    }

    /**
     * Updates title model for the selected AI engine.
     */
    fun updateAiModelTitle(model: String) {
        // Same flow as updateAiModelKeywords, writing the current engine's title model field.
        val currentConfig = _config.value ?: return  // Don't create config for model changes
        val updatedConfig = when (currentConfig.aiEngine) {
            com.valridex.share.data.model.AiEngine.GEMINI -> 
                currentConfig.copy(geminiModelTitle = model)
            com.valridex.share.data.model.AiEngine.OPENAI -> 
                currentConfig.copy(openAiModelTitle = model)
            com.valridex.share.data.model.AiEngine.GROQ -> 
                currentConfig.copy(groqModelTitle = model)
            com.valridex.share.data.model.AiEngine.OPENROUTER -> 
                currentConfig.copy(openRouterModelTitle = model)
            com.valridex.share.data.model.AiEngine.OTHER -> currentConfig
        }
        _config.value = updatedConfig
    }

    /**
     * Updates video model for the selected AI engine.
     */
    fun updateAiModelVideo(model: String) {
        // Same flow as updateAiModelKeywords, writing the current engine's video model field.
        val currentConfig = _config.value ?: return  // Don't create config for model changes
        val updatedConfig = when (currentConfig.aiEngine) {
            com.valridex.share.data.model.AiEngine.GEMINI -> 
                currentConfig.copy(geminiModelVideo = model)
            com.valridex.share.data.model.AiEngine.OPENAI -> 
                currentConfig.copy(openAiModelVideo = model)
            com.valridex.share.data.model.AiEngine.GROQ -> 
                currentConfig.copy(groqModelVideo = model)
            com.valridex.share.data.model.AiEngine.OPENROUTER -> 
                currentConfig.copy(openRouterModelVideo = model)
            com.valridex.share.data.model.AiEngine.OTHER -> currentConfig
        }
        _config.value = updatedConfig
    }

    /**
     * Updates the language code.
     */
    fun updateLanguageCode(languageCode: String) {
        // Changes the in-memory config only; it reaches storage through saveConfig, or through
        // saveLanguageCode, which calls this.
        val currentConfig = _config.value ?: AppConfig()
        _config.value = currentConfig.copy(languageCode = languageCode)
    }

    /**
     * Saves language preference immediately to storage.
     */
    fun saveLanguageCode(languageCode: String) {
        // Writes to storage before updating the form, so the language is kept even if the rest of
        // the settings are never saved.
        securePrefs.saveLanguageCode(languageCode)
        updateLanguageCode(languageCode)
    }

    /**
     * Toggles dark mode.
     */
    fun toggleDarkMode(isDark: Boolean) {
        // Applies the mode to the whole app at once and stores it separately through
        // saveNightMode, outside the config LiveData and saveConfig.
        val mode = if (isDark) androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES else androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(mode)
        securePrefs.saveNightMode(mode)
    }

    /**
     * Loads available Gemini models from API.
     */
    fun loadAvailableGeminiModels() {
        // The config is captured before launching, so edits made while the fetch runs do not
        // change the key used in the request.
        val config = _config.value ?: return
        // A blank key clears the list without a network call and without touching isLoading.
        if (config.aiApiKey.isBlank()) {
            _availableModels.value = emptyList()
            return
        }

        _isLoading.value = true
        // The coroutine is tied to the ViewModel's lifetime and runs on the main dispatcher, so
        // the LiveData writes inside it are made directly.
        viewModelScope.launch {
            try {
                val models = com.valridex.share.util.KeywordExtractor.fetchAvailableGeminiModels(config.aiApiKey)
                _availableModels.value = models
            } catch (e: Exception) {
                // On failure the list is emptied, so models fetched for an earlier key or engine
                // do not stay on screen.
                android.util.Log.e("SettingsViewModel", "Erreur lors du chargement des modèles", e)
                _availableModels.value = emptyList()
            } finally {
                // Clears the loading flag after both success and failure.
                _isLoading.value = false
            }
        }
    }

    /**
     * Loads available OpenAI models from the API.
     */
    fun loadAvailableOpenAiModels() {
        // Same flow as loadAvailableGeminiModels; only the KeywordExtractor fetch function
        // differs.
        val config = _config.value ?: return
        if (config.aiApiKey.isBlank()) {
            _availableModels.value = emptyList()
            return
        }

        _isLoading.value = true
        viewModelScope.launch {
            try {
                val models = com.valridex.share.util.KeywordExtractor.fetchAvailableOpenAiModels(config.aiApiKey)
                _availableModels.value = models
            } catch (e: Exception) {
                android.util.Log.e("SettingsViewModel", "Erreur lors du chargement des modèles OpenAI", e)
                _availableModels.value = emptyList()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Loads available Groq models from the API.
     */
    fun loadAvailableGroqModels() {
        // Same flow as loadAvailableGeminiModels, using the Groq fetch.
        val config = _config.value ?: return
        if (config.aiApiKey.isBlank()) {
            _availableModels.value = emptyList()
            return
        }

        _isLoading.value = true
        viewModelScope.launch {
            try {
                val models = com.valridex.share.util.KeywordExtractor.fetchAvailableGroqModels(config.aiApiKey)
                _availableModels.value = models
            } catch (e: Exception) {
                android.util.Log.e("SettingsViewModel", "Erreur lors du chargement des modèles Groq", e)
                _availableModels.value = emptyList()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Loads available OpenRouter models from the API.
     */
    fun loadAvailableOpenRouterModels() {
        // Same flow as loadAvailableGeminiModels, using the OpenRouter fetch.
        val config = _config.value ?: return
        if (config.aiApiKey.isBlank()) {
            _availableModels.value = emptyList()
            return
        }

        _isLoading.value = true
        viewModelScope.launch {
            try {
                val models = com.valridex.share.util.KeywordExtractor.fetchAvailableOpenRouterModels(config.aiApiKey)
                _availableModels.value = models
            } catch (e: Exception) {
                android.util.Log.e("SettingsViewModel", "Erreur lors du chargement des modèles OpenRouter", e)
                _availableModels.value = emptyList()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Loads available models based on the selected AI engine.
     */
    fun loadModels() {
        // Picks the fetcher that matches config.aiEngine, so callers do not need to branch on the
        // engine themselves.
        val config = _config.value ?: return
        when (config.aiEngine) {
            com.valridex.share.data.model.AiEngine.GEMINI -> loadAvailableGeminiModels()
            com.valridex.share.data.model.AiEngine.OPENAI -> loadAvailableOpenAiModels()
            com.valridex.share.data.model.AiEngine.GROQ -> loadAvailableGroqModels()
            com.valridex.share.data.model.AiEngine.OPENROUTER -> loadAvailableOpenRouterModels()
            // OTHER has no model list to fetch, so the list is emptied directly.
            com.valridex.share.data.model.AiEngine.OTHER -> {
                _availableModels.value = emptyList()
            }
        }
    }

    /**
     * Tests the connection to Valridex.
     */
    fun testConnection() {
        // Cleared before the null check, so a missing config leaves the result null and reports
        // nothing.
        _testConnectionResult.value = null  // Reset le résultat précédent
        val config = _config.value ?: return

        // Basic validation
        if (config.valridexUrl.isBlank()) {
            // The URL is checked before the key, so when both are blank only the missing-URL
            // message is reported.
            _testConnectionResult.value = Result.failure(Exception(getString(R.string.error_missing_url)))
            return
        }

        if (config.apiKey.isBlank()) {
            _testConnectionResult.value = Result.failure(Exception(getString(R.string.error_missing_api_key)))
            return
        }

        _isLoading.value = true
        viewModelScope.launch {
            // The repository's Result is passed on unchanged, whether it is a success or a
            // failure.
            val result = valridexRepository.testConnection(config.valridexUrl, config.apiKey)
            _testConnectionResult.value = result
            _isLoading.value = false
        }
    }

    /**
     * Tests the connection to the selected AI engine.
     */
    fun testAiConnection() {
        // Cleared first so observers see a reset before either a validation failure or the network
        // outcome.
        _testAiConnectionResult.value = null  // Reset le résultat précédent
        val config = _config.value
        
        // Unlike testConnection, a missing config is reported as a failure instead of being
        // ignored.
        if (config == null) {
            android.util.Log.e("SettingsViewModel", "✗✗✗ Configuration null dans testAiConnection")
            System.err.println("✗✗✗ Configuration null dans testAiConnection")
            _testAiConnectionResult.value = Result.failure(Exception(getString(R.string.error_config_not_loaded)))
            return
        }

        // The checks run in this order: AI enabled, key present, engine not OTHER, then model
        // present. The first one that fails decides the message; for example, AI disabled with a
        // blank key reports error_ai_not_enabled.
        if (!config.aiEnabled) {
            val errorMsg = getString(R.string.error_ai_not_enabled)
            android.util.Log.e("SettingsViewModel", "✗ $errorMsg")
            _testAiConnectionResult.value = Result.failure(Exception(errorMsg))
            return
        }

        if (config.aiApiKey.isBlank()) {
            val errorMsg = getString(R.string.error_ai_api_key_required)
            android.util.Log.e("SettingsViewModel", "✗ $errorMsg")
            _testAiConnectionResult.value = Result.failure(Exception(errorMsg))
            return
        }

        // Validate engine
        if (config.aiEngine == com.valridex.share.data.model.AiEngine.OTHER) {
            // OTHER is rejected before any network call, because KeywordExtractor.testConnection
            // is never reached for it here.
            val errorMsg = getString(R.string.error_ai_engine_other_unsupported)
            android.util.Log.e("SettingsViewModel", "✗ $errorMsg")
            _testAiConnectionResult.value = Result.failure(Exception(errorMsg))
            return
        }

        // Validate model (required for Gemini, OpenAI and Groq)
        if (config.aiEngine == com.valridex.share.data.model.AiEngine.GEMINI && config.aiModel.isBlank()) {
            // A blank model is rejected for GEMINI here, and for OPENAI and GROQ in the two checks
            // below. OPENROUTER is not in these checks and reaches the call with whatever aiModel
            // holds.
            val errorMsg = getString(R.string.error_ai_model_required)
            android.util.Log.e("SettingsViewModel", "✗ $errorMsg")
            _testAiConnectionResult.value = Result.failure(Exception(errorMsg))
            return
        }

        if (config.aiEngine == com.valridex.share.data.model.AiEngine.OPENAI && config.aiModel.isBlank()) {
            val errorMsg = getString(R.string.error_ai_model_required)
            android.util.Log.e("SettingsViewModel", "✗ $errorMsg")
            _testAiConnectionResult.value = Result.failure(Exception(errorMsg))
            return
        }

        if (config.aiEngine == com.valridex.share.data.model.AiEngine.GROQ && config.aiModel.isBlank()) {
            val errorMsg = getString(R.string.error_ai_model_required)
            android.util.Log.e("SettingsViewModel", "✗ $errorMsg")
            _testAiConnectionResult.value = Result.failure(Exception(errorMsg))
            return
        }

        _isLoading.value = true
        // The coroutine uses the config captured above, so the engine, key and model tested are
        // the ones present when the test started.
        viewModelScope.launch {
            try {
                android.util.Log.e("SettingsViewModel", "🔵 Appel de KeywordExtractor.testConnection...")            
                android.util.Log.e("SettingsViewModel", "  - Moteur: ${config.aiEngine}")
                android.util.Log.e("SettingsViewModel", "  - Modèle: ${config.aiModel}")
                android.util.Log.e("SettingsViewModel", "  - Clé API longueur: ${config.aiApiKey.length}")
                println("🔵 Appel de KeywordExtractor.testConnection avec modèle: ${config.aiModel}")
                // The outcome depends on whether this call throws. Its return value is only
                // logged, and reaching the next lines counts as success.
                val success = com.valridex.share.util.KeywordExtractor.testConnection(
                    getApplication(), 
                    config.aiEngine, 
                    config.aiApiKey,
                    config.aiModel
                )
                android.util.Log.e("SettingsViewModel", "🟢 Test IA réussi: $success")
                // Validation réussie
                _isAiValidated.value = true
                // This is the only place that sets isAiValidated to true after an edit.
                _testAiConnectionResult.value = Result.success(Unit)
            } catch (e: Exception) {
                // Uses the class name when the exception has no message, and keeps the original as
                // the cause. isAiValidated stays false on this path.
                val errorMsg = e.message ?: "Erreur inconnue: ${e.javaClass.simpleName}"
                android.util.Log.e("SettingsViewModel", "✗✗✗ Exception dans testAiConnection: $errorMsg", e)
                System.err.println("✗✗✗ Exception dans testAiConnection: $errorMsg")
                e.printStackTrace()
                // Validation échouée
                _testAiConnectionResult.value = Result.failure(Exception(errorMsg, e))
            } finally {
                // Clears the loading flag whether the AI test succeeded or threw.
                _isLoading.value = false
            }
        }
    }

    /**
     * Saves the configuration.
     */
    fun saveConfig() {
        // Returns without setting saveResult when no config is loaded.
        val config = _config.value ?: return

        // Basic validation
        if (config.valridexUrl.isBlank()) {
            // Uses the same URL and key checks as testConnection, but reports through saveResult.
            _saveResult.value = Result.failure(Exception(getString(R.string.error_missing_url)))
            return
        }

        if (config.apiKey.isBlank()) {
            _saveResult.value = Result.failure(Exception(getString(R.string.error_missing_api_key)))
            return
        }

        // If AI keywords is enabled, require API Key + Model
        if (config.aiEnabled) {
            android.util.Log.d("SettingsViewModel", "═══ VALIDATION IA ═══")
            android.util.Log.d("SettingsViewModel", "Engine: ${config.aiEngine}")
            android.util.Log.d("SettingsViewModel", "API Key vide: ${config.aiApiKey.isBlank()}")
            android.util.Log.d("SettingsViewModel", "Model: '${config.aiModel}'")
            android.util.Log.d("SettingsViewModel", "Model vide: ${config.aiModel.isBlank()}")
            
            // These AI checks run only when AI is enabled; otherwise the AI fields are saved as
            // they are. isAiValidated is never checked here, so an untested AI setup can be saved.
            if (config.aiApiKey.isBlank()) {
                _saveResult.value = Result.failure(Exception(getString(R.string.error_ai_api_key_required_when_enabled)))
                return
            }
            
            // OTHER engine doesn't need a model
            if (config.aiEngine != com.valridex.share.data.model.AiEngine.OTHER && config.aiModel.isBlank()) {
                // Every engine but OTHER needs a non-blank model to save, OPENROUTER included.
                android.util.Log.e("SettingsViewModel", "✗ ÉCHEC: Modèle requis mais vide pour ${config.aiEngine}")
                _saveResult.value = Result.failure(Exception(getString(R.string.error_ai_model_required_when_enabled)))
                return
            }
        }

        _isLoading.value = true
        // Saving depends on the Valridex check. For example, a reachable server with a wrong API
        // key yields the repository's failure Result, and nothing is stored.
        viewModelScope.launch {
            try {
                // Test the connection before saving
                val connectionTest = valridexRepository.testConnection(config.valridexUrl, config.apiKey)

                // Only the Valridex connection is tested before saving; the AI connection is not
                // tested again here.
                if (connectionTest.isSuccess) {
                    // Connection OK, save
                    securePrefs.saveConfig(config)
                    _saveResult.value = Result.success(Unit)
                } else {
                    // The failure Result is forwarded as it is, since both sides are Result<Unit>.
                    _saveResult.value = connectionTest
                }
            } catch (e: Exception) {
                // An exception from the test or the store becomes a failure carrying only its
                // message, or the class name when it has none. The cause is not attached.
                val errorMsg = e.message ?: "Erreur inconnue: ${e.javaClass.simpleName}"
                _saveResult.value = Result.failure(Exception(errorMsg))
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Gets the API Key to display (masked for the UI).
     */
    fun getApiKeyDisplay(): String {
        // A missing config or a blank key shows as an empty string.
        val apiKey = _config.value?.apiKey ?: ""
        if (apiKey.isBlank()) return ""
        // Keys longer than 8 characters show their first and last 4 characters with stars between
        // them: a 12-character key becomes 4 characters, 4 stars and 4 characters. Shorter keys
        // are fully starred; a 6-character key becomes 6 stars.
        return if (apiKey.length > 8) {
            "${apiKey.take(4)}${"*".repeat(apiKey.length - 8)}${apiKey.takeLast(4)}"
        } else {
            "*".repeat(apiKey.length)
        }
    }

    /**
     * Resolves every error message from the application's string resources at the moment the error
     * is reported.
     */
    private fun getString(resId: Int, vararg formatArgs: Any): String {
        return getApplication<Application>().getString(resId, *formatArgs)
    }
}
