/*
 * Robolectric tests of MainActivity's note screen, which the compose rule launches before each
 * test. They check its texts, the routes to settings, the link in its notice, sending a typed note
 * to a ValridexServerStub, and the errors for an empty note or missing configuration. Started
 * activities are read from the shadow application after the main looper has been drained. Each
 * test gets its own server stub, which is closed afterwards.
 */
package com.valridex.share.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import com.valridex.share.R
import com.valridex.share.SERVER_KEY
import com.valridex.share.app
import com.valridex.share.data.model.AppConfig
import com.valridex.share.saveConfig
import com.valridex.share.string
import com.valridex.share.stubs.ValridexServerStub
import com.valridex.share.ui.viewmodel.ShareViewModel
import com.valridex.share.waitForText
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * JUnit builds a new instance per test, so each test has a fresh stub with no notes.
     */
    private val server = ValridexServerStub(SERVER_KEY)

    @After
    fun stopServer() = server.close()

    /**
     * Draining the main looper lets queued startActivity calls run. The next started intent is
     * then popped, and null is returned when none is left.
     */
    private fun nextStarted(): Intent? {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app()).nextStartedActivity
    }

    @Test
    fun showsItsTextsAndOpensSettingsAndTheLink() {
        listOf(R.string.main_description, R.string.note_content_hint, R.string.send_note).forEach {
            compose.onNodeWithText(string(it)).assertExists()
        }
        // The settings button can sit below the fold, so it is scrolled into view before the
        // click.
        compose.onNodeWithText(string(R.string.settings_button)).performScrollTo().performClick()
        assertEquals(SettingsActivity::class.java.name, nextStarted()?.component?.className)

        // A left swipe anywhere on the screen opens settings too.
        compose.onRoot().performTouchInput { swipeLeft() }
        assertEquals(SettingsActivity::class.java.name, nextStarted()?.component?.className)
        // The swipe started exactly one activity, so nothing else is queued.
        assertEquals(null, nextStarted())

        // The notice carries its link as the annotation that a tap opens. (Robolectric's text layout
        // maps every tap to the end of the text, so the tap itself can't be aimed here.)
        val notice = compose.onNodeWithText("https://", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single()
        // The whole notice carries a single "URL" annotation holding the site address.
        assertEquals(
            listOf("https://valridex.com"),
            notice.getStringAnnotations("URL", 0, notice.length).map { it.item }
        )
    }

    @Test
    fun sendsTheTypedNoteWithItsTitleAndTags() {
        // Points the app at the stub with the key it accepts.
        saveConfig(AppConfig(valridexUrl = server.url, apiKey = SERVER_KEY))
        compose.onNodeWithText(string(R.string.note_content_hint)).performTextInput("Buy milk and bread")
        compose.onNodeWithText(string(R.string.send_note)).performClick()
        compose.waitForText(string(R.string.success_note_sent))

        // The tag line ends with the current year, read from the device clock.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // Worked example: the title line is the pasted-note title, then the typed body, then the
        // tags, with a blank line between each.
        assertEquals(
            "# ${string(R.string.pasted_note_title)}\n\nBuy milk and bread\n\n#Telephone #$year",
            server.notes.single().content
        )
        // A note sent from this screen arrives unarchived.
        assertEquals(false, server.notes.single().isArchived)
        // The input is cleared after a successful send.
        compose.onNodeWithText("Buy milk and bread").assertDoesNotExist()
    }

    @Test
    fun refusesAnEmptyNoteAndAMissingServer() {
        // With an empty field the note is refused by a toast and never sent.
        compose.onNodeWithText(string(R.string.send_note)).performClick()
        assertEquals(string(R.string.error_no_content), ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText(string(R.string.note_content_hint)).performTextInput("A note")
        compose.onNodeWithText(string(R.string.send_note)).performClick()
        // No config is saved here, so the send fails. The screen shows a generic failure, while
        // the specific missing-configuration message stays in the view model.
        compose.waitForText(string(R.string.error_send_failed))
        // Asking the activity's ViewModelProvider returns the same ShareViewModel instance the
        // screen uses.
        val model = ViewModelProvider(compose.activity)[ShareViewModel::class.java]
        assertEquals(string(R.string.error_missing_configuration), model.sendResult.value?.exceptionOrNull()?.message)
        assertTrue(server.notes.isEmpty())
    }
}
