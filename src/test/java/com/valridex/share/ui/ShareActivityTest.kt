package com.valridex.share.ui

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.valridex.share.AI_KEY
import com.valridex.share.AiStandIn
import com.valridex.share.PageServer
import com.valridex.share.R
import com.valridex.share.SERVER_KEY
import com.valridex.share.data.model.AiEngine
import com.valridex.share.data.model.AppConfig
import com.valridex.share.saveConfig
import com.valridex.share.shareIntent
import com.valridex.share.string
import com.valridex.share.stubs.ValridexServerStub
import com.valridex.share.waitForText
import java.net.URLEncoder
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val ai = AiStandIn()

    private val server = ValridexServerStub(SERVER_KEY)
    /**
     * The page server starts when the test is constructed, so base holds its bound URL from the
     * outset.
     */
    private val pages = PageServer(PAGES)
    private val year = Calendar.getInstance().get(Calendar.YEAR)
    private val base = pages.url

    @Before
    fun setUp() {
        // Every test starts with the server configured and AI off; enableAi overwrites this
        // config.
        saveConfig(AppConfig(valridexUrl = server.url, apiKey = SERVER_KEY))
    }

    @After
    fun tearDown() {
        server.close()
        pages.close()
    }

    private fun enableAi() = saveConfig(
        AppConfig(
            valridexUrl = server.url, apiKey = SERVER_KEY, aiEnabled = true,
            aiEngine = AiEngine.OPENAI, aiApiKey = AI_KEY, aiModel = "gpt-4o-mini"
        )
    )

    /** Shares the text and returns the note that reached the server. */
    private fun share(text: String, extraWait: String? = null): String {
        // The count taken before the launch lets the helper check that exactly one note arrived.
        val before = server.notes.size
        ActivityScenario.launch<ShareActivity>(shareIntent(text)).use {
            // Both waits happen inside use, so the activity stays alive until any later text, such
            // as an AI result, has been shown.
            compose.waitForText(string(R.string.success_note_sent))
            extraWait?.let { compose.waitForText(it, substring = true) }
        }
        assertEquals(before + 1, server.notes.size)
        // The newest note is returned, which is the one this share produced.
        return server.notes.last().content
    }

    @Test
    fun sharesPlainTextWithTheTelephoneTags() {
        // Worked example: "Hello world\nSecond line" gives the title "Hello world" and the body
        // "Second line", followed by the #Telephone tag and the year.
        assertEquals("# Hello world\n\nSecond line\n\n#Telephone #$year", share("Hello world\nSecond line"))
    }

    @Test
    fun sharingNoTextShowsAnErrorAndCloses() {
        // A share with no text shows a toast and closes the activity before any note is sent.
        ActivityScenario.launch<ShareActivity>(shareIntent(null)).use { scenario ->
            assertEquals(string(R.string.error_no_content), ShadowToast.getTextOfLatestToast())
            assertEquals(Lifecycle.State.DESTROYED, scenario.state)
        }
        assertTrue(server.notes.isEmpty())
    }

    @Test
    fun sharesAWebPageWithItsMetadata() {
        // The og title wins over <title>, and the og description is the body. The relative
        // og:image is resolved against the page URL, and the author meta doesn't appear.
        assertEquals(
            "# My Article\n\nAn article about things\n\n![Image]($base/img/cover.png)\n\n$base/article\n\n#Telephone #$year",
            share("$base/article")
        )
    }

    @Test
    fun sharesATikTokWithItsScriptDataAndAnAiSummary() {
        enableAi()
        // The tiktok.com path selects TikTok handling, and the author comes from the @ segment of
        // the URL.
        val note = share("$base/tiktok.com/@chef.anna/video/123", extraWait = "AI summary ready")
        // The cover URL is encoded the same way it appears inside the images.weserv.nl proxy link.
        val cover = URLEncoder.encode("https://p16-sign-va.tiktokcdn.com/obj/cover123.jpeg", "UTF-8")
        // The body is the description from the page's script data, not its og title.
        assertTrue(note, note.startsWith("# ${string(R.string.tiktok_title_with_author, "chef.anna")}\n\n$TIKTOK_DESC\n\n"))
        assertTrue(note, note.contains("![Image](https://images.weserv.nl/?url=$cover)\n\n$base/tiktok.com/@chef.anna/video/123\n\n"))
        assertTrue(note, note.endsWith("\n\n#TikTok #$year"))
        // The summary follows the link.
        assertFalse(note, note.substringAfter("video/123\n\n").startsWith("#TikTok"))
    }

    @Test
    fun sharesAnInstagramPostCleanedAndSummarisesOnlyWhatNeedsIt() {
        enableAi()
        // Instagram handling takes the author from the og title. In the body it drops the
        // likes-and-comments prefix, decodes the quotes and drops the trailing period, and no
        // summary is added.
        val english = share("$base/instagram.com/tv/abc", extraWait = "Skip:true")
        assertEquals(
            "# ${string(R.string.instagram_title_with_author, "Anna Smith")}\n\n" +
                "Sunset at the beach tonight, the sky was on fire and the waves were calm\n\n" +
                "![Image]($base/img/sunset.jpg)\n\n$base/instagram.com/tv/abc\n\n#Instagram #$year",
            english
        )
        // Already good, but not in the target language (English here): summarised.
        val french = share("$base/instagram.com/p/fr", extraWait = "AI summary ready")
        // This page has no og:image, and its French text still gets an AI summary after the link.
        assertTrue(french, french.startsWith("# ${string(R.string.instagram_title_with_author, "Marie Dupont")}\n\n"))
        assertTrue(french, french.contains("Le soleil se couche sur la plage"))
        assertFalse(french, french.contains("likes"))
        assertFalse(french, french.substringAfter("/instagram.com/p/fr\n\n").startsWith("#Instagram"))
    }

    @Test
    fun sharesAnXPostWithItsAuthor() {
        // For X the author comes from the author meta, the og title "X" is ignored, and the
        // absolute image URL is kept.
        assertEquals(
            "# ${string(R.string.x_title_with_author, "Some One")}\n\nJust shipped a new release https://t.co/abc\n\n" +
                "![Image](https://pbs.twimg.com/media/abc.jpg)\n\n$base/x.com/someone/status/1\n\n#X #$year",
            share("$base/x.com/someone/status/1")
        )
    }

    @Test
    fun sharesAGoogleSearchLinkFromTheExternalPageWithAi() {
        enableAi()
        // The link sits after other words in the shared text. The search page's result link is
        // followed to the external article, which becomes the note's link.
        val note = share("Cats and owners $base/search.app/cats")
        assertTrue(note, note.startsWith("# Why domestic cats choose their favourite\n\n![Image]($base/img/cats.jpg)\n\n"))
        // The tags after the year are AI keywords.
        assertTrue(note, note.endsWith("\n\n$base/articles/cats\n\n#GoogleSearch #$year #domestic #choose #their"))
        // The AI summary of the page text comes before the link.
        assertTrue(note, note.contains("Researchers watched cats at home.\n\n$base/articles/cats"))
    }

    @Test
    fun googleSearchRulesForVideosAndTitleKeywords() {
        enableAi()
        // Not a video: the search page's own image stays; no AI keyword has five letters, so the
        // tags come from the AI title's words.
        val plain = share("$base/search.app/nap")
        // The search page's own og:image is kept, because this result isn't a video.
        assertTrue(plain, plain.contains("![Image]($base/img/search.jpg)"))
        // The tags after the year come from the AI title's words.
        assertTrue(plain, plain.endsWith("#GoogleSearch #$year #cats #nap #sun"))
        // A video: the external page's image replaces it.
        val video = share("$base/search.app/video")
        // This external page mentions youtube and is treated as a video, so its image replaces the
        // search page's image.
        assertTrue(video, video.contains("![Image]($base/img/video.jpg)"))
    }

    companion object {
        /**
         * Shared by the TikTok page and the assertion on its body.
         */
        const val TIKTOK_DESC = "Crispy potatoes with garlic and rosemary, ready in twenty minutes in a hot oven"

        /**
         * Builds a minimal HTML page from head and body markup.
         */
        private fun page(head: String, body: String = "") = "<html><head>$head</head><body>$body</body></html>"
        private fun og(name: String, content: String) = "<meta property=\"og:$name\" content=\"$content\">"

        /**
         * Keys are request paths. BASE inside a page becomes the page server's URL when it is
         * served, and entities such as &amp; and &quot; test the HTML decoding.
         */
        val PAGES = mapOf(
            "/article" to page(
                "<title>Plain title</title>" + og("title", "My Article") + og("description", "An article about things") +
                    og("image", "/img/cover.png") + "<meta name=\"author\" content=\"Jane Doe\">"
            ),
            "/tiktok.com/@chef.anna/video/123" to page(
                og("title", "Food &amp; Drink"),
                "<script>window.__DATA__={\"itemInfo\":{\"itemStruct\":{\"desc\":\"$TIKTOK_DESC\"," +
                    "\"video\":{\"cover\":\"https://p16-sign-va.tiktokcdn.com/obj/cover123.jpeg\"}}}}</script>"
            ),
            "/instagram.com/tv/abc" to page(
                og("title", "Anna Smith on Instagram: &quot;Sunset at the beach&quot;") +
                    og("description", "120 likes, 4 comments - annasmith on June 1, 2024: &quot;Sunset at the beach tonight, the sky was on fire and the waves were calm.&quot;. ") +
                    og("image", "BASE/img/sunset.jpg")
            ),
            "/instagram.com/p/fr" to page(
                og("title", "Marie Dupont sur Instagram : &quot;Coucher de soleil&quot;") +
                    og("description", "98 likes, 3 comments - mariedupont le 1 juin 2024: &quot;Le soleil se couche sur la plage et nous sommes avec les amis pour la soirée.&quot;. ")
            ),
            "/x.com/someone/status/1" to page(
                og("title", "X") + og("description", "Just shipped a new release https://t.co/abc") +
                    og("image", "https://pbs.twimg.com/media/abc.jpg") + "<meta name=\"author\" content=\"Some One\">"
            ),
            "/search.app/cats" to page("<title>Google Search</title>", "<a href=\"BASE/articles/cats\">Result</a>"),
            "/articles/cats" to page(
                "<title>Cats and their owners</title><meta name=\"description\" content=\"Why domestic cats choose their favourite humans\">" +
                    og("image", "BASE/img/cats.jpg"),
                "<p>Domestic cats choose their favourite humans carefully. Researchers watched cats at home.</p>"
            ),
            "/search.app/nap" to page(og("image", "BASE/img/search.jpg"), "<a href=\"BASE/articles/nap\">Result</a>"),
            "/articles/nap" to page(
                "<title>Cats</title><meta name=\"description\" content=\"Cats nap in the sun all day\">" + og("image", "BASE/img/nap.jpg"),
                "<p>Cats nap in the sun all day. Dogs dig.</p>"
            ),
            "/search.app/video" to page(og("image", "BASE/img/search.jpg"), "<a href=\"BASE/articles/video\">Result</a>"),
            "/articles/video" to page(
                "<title>Clip</title><meta name=\"description\" content=\"A clip to watch on youtube\">" + og("image", "BASE/img/video.jpg"),
                "<p>A clip to watch on youtube.</p>"
            )
        )
    }
}
