// Starts the app in Robolectric, its host here, with the Valridex server and AI stand-ins running
// and the settings pointing at them, then prints what the screen shows (and, for a share, the
// notes the server received). Run by the README's start command:
//   mvn -q test -Dtest=StartApp [-Dscreen=main|share|settings] [-Dtext="shared text"]
package com.valridex.share.stubs

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valridex.share.R
import com.valridex.share.data.model.AppConfig
import com.valridex.share.data.repository.SecurePreferencesRepository
import com.valridex.share.ui.MainActivity
import com.valridex.share.ui.SettingsActivity
import com.valridex.share.ui.ShareActivity
import com.valridex.share.util.KeywordExtractor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        ValridexServerStub("valridex-key").use { server ->
            AiServiceStub("ai-key").use { ai ->
                System.setProperty(KeywordExtractor.AI_URL_PROPERTY, ai.url)
                SecurePreferencesRepository(app).saveConfig(AppConfig(valridexUrl = server.url, apiKey = "valridex-key"))
                val screen = System.getProperty("screen", "main")
                val intent = when (screen) {
                    "share" -> Intent(app, ShareActivity::class.java)
                        .setAction(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, System.getProperty("text", ""))
                    "settings" -> Intent(app, SettingsActivity::class.java)
                    else -> Intent(app, MainActivity::class.java)
                }
                ActivityScenario.launch<Activity>(intent).use { scenario ->
                    if (screen == "share") {
                        val done = listOf(R.string.success_note_sent, R.string.error_send_failed).map(app::getString)
                        runCatching {
                            compose.waitUntil(20_000) {
                                screenTexts().any { it in done } || scenario.state.name == "DESTROYED"
                            }
                        }
                    }
                    compose.waitForIdle()
                    println("=== $screen screen ===")
                    ShadowToast.getTextOfLatestToast()?.let { println("[toast] $it") }
                    runCatching { screenTexts() }.getOrDefault(emptyList()).forEach(::println)
                }
                if (server.notes.isNotEmpty()) {
                    println("=== notes received by the server stand-in ===")
                    server.notes.forEach { println(it.content + "\n---") }
                }
                System.clearProperty(KeywordExtractor.AI_URL_PROPERTY)
            }
        }
    }

    private fun screenTexts(): List<String> = compose
        .onAllNodes(SemanticsMatcher("any text") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[field] $it" })
        }
}
