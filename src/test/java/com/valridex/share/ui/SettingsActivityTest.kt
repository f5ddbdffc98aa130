package com.valridex.share.ui

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.core.os.LocaleListCompat
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import com.google.zxing.client.android.Intents
import com.valridex.share.AI_KEY
import com.valridex.share.AiStandIn
import com.valridex.share.R
import com.valridex.share.SERVER_KEY
import com.valridex.share.app
import com.valridex.share.data.model.AiEngine
import com.valridex.share.data.model.AppConfig
import com.valridex.share.data.repository.SecurePreferencesRepository
import com.valridex.share.saveConfig
import com.valridex.share.string
import com.valridex.share.stubs.ValridexServerStub
import com.valridex.share.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * The rule is empty because each test launches its own activities, sometimes more than once.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val ai = AiStandIn()

    private val server = ValridexServerStub(SERVER_KEY)
    /**
     * A getter builds a new repository on each access, so every read goes to what is actually
     * stored.
     */
    private val prefs get() = SecurePreferencesRepository(app())

    @After
    fun tearDown() {
        // Night mode is process-wide, so it is put back to following the system for the next test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        server.close()
    }

    /**
     * Callers must close the scenario; every test does so through use.
     */
    private fun open(): ActivityScenario<SettingsActivity> = ActivityScenario.launch(SettingsActivity::class.java)

    /**
     * The settings content scrolls, and a node off screen can't be clicked or typed into until it
     * is scrolled into view.
     */
    private fun node(textId: Int): SemanticsNodeInteraction = compose.onNodeWithText(string(textId)).performScrollTo()

    private fun click(textId: Int) = node(textId).performClick()

    /**
     * Fields are found by their label text. performTextReplacement overwrites any value already
     * there instead of appending to it.
     */
    private fun type(labelId: Int, text: String) = node(labelId).performTextReplacement(text)

    private fun clickText(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun shows(text: String) = compose.waitForText(text, substring = true)

    /**
     * Masked form of a key: its first four characters, one asterisk per middle character, then its
     * last four. For example, SERVER_KEY has 17 characters and becomes "valr", nine asterisks,
     * then "-key". Keys need at least eight characters.
     */
    private fun masked(key: String) = string(R.string.api_key_masked, key.take(4) + "*".repeat(key.length - 8) + key.takeLast(4))

    @Test
    fun savesTheServerSettingsAfterTestingThem() {
        // Saving checks the URL first and then the API key, so each missing field is reported in
        // turn before the save succeeds.
        open().use {
            click(R.string.save)
            shows(string(R.string.error_missing_url))
            type(R.string.valridex_url, server.url)
            click(R.string.save)
            shows(string(R.string.error_missing_api_key))
            type(R.string.api_key, SERVER_KEY)
            click(R.string.save)
            shows(string(R.string.settings_saved))
        }
        // A successful save tests the server by sending exactly one note, and that note is
        // archived.
        assertEquals(listOf(true), server.notes.map { it.isArchived })
        // Reopening shows the stored URL and only the masked key.
        open().use {
            compose.onNodeWithText(server.url).assertExists()
            compose.onNodeWithText(masked(SERVER_KEY)).assertExists()
        }
    }

    @Test
    fun testsTheConnectionAndShowsTheRefusal() {
        // The stub answers a wrong key with 401 and a JSON body, and the screen shows the status
        // and the body together.
        saveConfig(AppConfig(valridexUrl = server.url, apiKey = "wrong-key"))
        open().use {
            click(R.string.test_connection)
            shows("401 - {\"message\":\"Unauthorized: wrong API key\"}")
            // The test uses the key typed on screen, without saving it first.
            type(R.string.api_key, SERVER_KEY)
            click(R.string.test_connection)
            shows(string(R.string.connection_ok))
        }
    }

    @Test
    fun loadsTheModelsOfTheEngineAndKeepsThoseChosen() {
        saveConfig(AppConfig(valridexUrl = server.url, apiKey = SERVER_KEY))
        open().use {
            // Index 0 is taken to be the AI toggle, so this depends on the on-screen order of the
            // toggleable nodes.
            compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
            clickText("OPENROUTER")
            type(R.string.ai_api_key, AI_KEY)
            click(R.string.load_models)
            shows("Llama 3.3 70B (free)")
            // Picking a model by its display name stores its id as the main model.
            compose.onNodeWithText("Llama 3.3 70B (free)").performClick()
            type(R.string.ai_model_video, "openai/gpt-4o-mini")
            type(R.string.ai_model_summary, "meta-llama/llama-3.3-70b-instruct:free")
            click(R.string.save)
            shows(string(R.string.settings_saved))
        }
        // The picked id becomes the main model, and the video and summary models keep what was
        // typed.
        val saved = prefs.loadConfig()
        assertEquals(
            listOf(AI_KEY, "meta-llama/llama-3.3-70b-instruct:free", "openai/gpt-4o-mini", "meta-llama/llama-3.3-70b-instruct:free"),
            listOf(saved.openRouterApiKey, saved.openRouterModel, saved.openRouterModelVideo, saved.openRouterModelSummary)
        )
        open().use { compose.onNodeWithText("openai/gpt-4o-mini").assertExists() }
    }

    @Test
    fun testsTheAiAndHoldsTheBackSwipeUntilItIsValidated() {
        // AI is already on with Groq, but the stored config has no validated key yet.
        saveConfig(AppConfig(valridexUrl = server.url, apiKey = SERVER_KEY, aiEnabled = true, aiEngine = AiEngine.GROQ))
        open().use { scenario ->
            type(R.string.ai_api_key, "wrong-key")
            click(R.string.test_ai_connection)
            // The Groq error is shown verbatim with its HTTP code.
            shows("Erreur API Groq: Code 401")
            // A right swipe acts as back. While the AI key is unvalidated, the activity stays
            // open.
            compose.onRoot().performTouchInput { swipeRight() }
            compose.waitForIdle()
            scenario.onActivity { assertFalse(it.isFinishing) }

            type(R.string.ai_api_key, AI_KEY)
            click(R.string.test_ai_connection)
            // A successful test marks the AI as validated, after which the same swipe finishes the
            // activity.
            shows(string(R.string.ai_connection_ok))
            shows(string(R.string.ai_validated))
            compose.onRoot().performTouchInput { swipeRight() }
            compose.waitForIdle()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun storesAndAppliesTheLanguage() {
        open().use {
            // The language option is labelled in its own language.
            clickText("français")
            compose.waitForIdle()
            assertEquals("fr", prefs.getLanguageCode())
            // The choice is both stored and applied as the application locale.
            assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags())
            // The app locales outlive this test.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        }
    }

    @Test
    fun darkModeAppliesAtOnceAndAtTheNextStart() {
        open().use {
            // Index 1 is taken to be the dark-mode toggle; switching it applies night mode at
            // once.
            compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        }
        // Night mode is reset first, so the assertion below proves that MainActivity re-applies
        // the stored choice at start.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        ActivityScenario.launch(MainActivity::class.java).use {
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        }
    }

    @Test
    fun aScannedCodeBecomesTheApiKey() {
        open().use { scenario ->
            click(R.string.scan_qr)
            scenario.onActivity { activity ->
                val scan = shadowOf(activity).nextStartedActivityForResult.intent
                assertEquals(PortraitCaptureActivity::class.java.name, scan.component?.className)
                // A scan result carrying the code text is fed back to the activity.
                shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "scanned-key-123456"))
            }
            // The scanned text becomes the API key and is shown masked.
            shows(masked("scanned-key-123456"))
        }
    }
}
