/*
 * Checks SettingsViewModel's validation messages without any UI. Save and the AI connection test
 * each report failure as a Result whose exception message is a string resource. Each helper reads
 * the LiveData value right after the call, so these validation failures are set before the call
 * returns.
 */
package com.valridex.share.ui.viewmodel

import com.valridex.share.R
import com.valridex.share.app
import com.valridex.share.data.model.AiEngine
import com.valridex.share.string
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    private val model = SettingsViewModel(app())

    private fun saveError(): String? {
        model.saveConfig()
        return model.saveResult.value?.exceptionOrNull()?.message
    }

    private fun aiTestError(): String? {
        model.testAiConnection()
        return model.testAiConnectionResult.value?.exceptionOrNull()?.message
    }

    @Test
    fun saveRefusesAnAiWithoutKeyOrModel() {
        // The URL and key are filled in first, so only the AI fields can fail.
        model.updateValridexUrl("http://127.0.0.1:1")
        model.updateApiKey("key")
        model.updateAiEnabled(true)
        // With AI enabled, a missing AI key is reported before the model.
        assertEquals(string(R.string.error_ai_api_key_required_when_enabled), saveError())
        model.updateAiApiKey("ai-key")
        // Once the key is present, an empty model is the remaining error.
        model.updateAiModel("")
        assertEquals(string(R.string.error_ai_model_required_when_enabled), saveError())
    }

    @Test
    fun theAiTestNamesWhatIsMissing() {
        // Checks run in order: AI enabled, AI key, unsupported engine, then model.
        assertEquals(string(R.string.error_ai_not_enabled), aiTestError())
        model.updateAiEnabled(true)
        assertEquals(string(R.string.error_ai_api_key_required), aiTestError())
        // The OTHER engine is refused once a key is present.
        model.updateAiEngine(AiEngine.OTHER)
        model.updateAiApiKey("ai-key")
        assertEquals(string(R.string.error_ai_engine_other_unsupported), aiTestError())
        model.updateAiEngine(AiEngine.OPENAI)
        model.updateAiApiKey("ai-key")
        // With a supported engine and a key, only the empty model is left to report.
        model.updateAiModel("")
        assertEquals(string(R.string.error_ai_model_required), aiTestError())
    }
}
