/*
 * Checks MetadataExtractor's text helpers (finding links, unwrapping google.com/url redirects,
 * cleaning image URLs and TikTok authors, spotting generic titles) and then its page fetching from
 * loopback servers. PageServer serves fixed pages by path. One test instead sends a truncated
 * chunked response from a raw socket, and another serves a page longer than MAX_PAGE_BYTES.
 */
package com.valridex.share.util

import com.valridex.share.PageServer
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetadataExtractorTest {

    @Test
    fun findsLinksAndFollowsRedirects() {
        assertEquals("https://example.com/a?b=1", MetadataExtractor.extractUrlFromText("Look https://example.com/a?b=1 now"))
        // A google.com/url redirect gives its target; the deeper path wins; final punctuation goes.
        assertEquals(
            "https://example.com/news/story",
            MetadataExtractor.extractExternalUrlFromText(
                "Home https://example.com/ or https://www.google.com/url?q=https%3A%2F%2Fexample.com%2Fnews%2Fstory&sa=U."
            )
        )
        assertEquals("https://example.org/a/b", MetadataExtractor.extractExternalUrlFromText("See https://example.org/a/b."))
    }

    @Test
    fun cleansImageUrlsAndAuthors() {
        assertEquals(
            "https://cdn.example.com/a.jpg?x=1&y=2",
            MetadataExtractor.sanitizeImageUrl("https:\\u002F\\u002Fcdn.example.com\\u002Fa.jpg?x\\u003D1\\u0026y\\u003D2", false)
        )
        // With the flag set, the tiktok.com host before the double slash is removed, leaving the
        // CDN address.
        assertEquals(
            "https://p16-sign.tiktokcdn.com/c.jpg",
            MetadataExtractor.sanitizeImageUrl("https://www.tiktok.com//p16-sign.tiktokcdn.com/c.jpg", true)
        )
        assertEquals("chef.anna", MetadataExtractor.extractTikTokAuthorFromUrl("https://www.tiktok.com/@chef.anna/video/1"))
        // The leading @ goes, and the newline with its surrounding spaces becomes a single space.
        assertEquals("Chef Anna", MetadataExtractor.sanitizeTikTokAuthor("@Chef \n Anna"))
    }

    @Test
    fun recognisesGenericTitles() {
        // A category label and a short word both count as generic, while a descriptive phrase does
        // not.
        assertTrue(MetadataExtractor.isGenericTikTokTitle("TikTok · Food & Drink"))
        assertTrue(MetadataExtractor.isGenericTikTokTitle("DIY"))
        assertFalse(MetadataExtractor.isGenericTikTokTitle("My grandmother's cake"))
        assertTrue(MetadataExtractor.isGenericXTitle("X"))
        // Only the first line is used, and the t.co link on it is cut along with the space before
        // it.
        assertEquals("Big news today", MetadataExtractor.extractXTitleFromDescription("Big news today https://t.co/x\nmore"))
        assertEquals("Potatoes in the oven", MetadataExtractor.buildTitleFromDescription("Potatoes  in\nthe oven"))
    }

    @Test
    fun pageMetadataFallsBackThroughItsSources() {
        PageServer(
            mapOf(
                "/cards/page" to "<html><head><meta name=\"twitter:title\" content=\"Card title\">" +
                    "<meta itemprop=\"description\" content=\"Schema description\">" +
                    "<link rel=\"image_src\" href=\"img/a.png\"></head><body></body></html>",
                "/plain" to "<html><head><title>Only a title</title><meta name=\"description\" content=\"Plain\">" +
                    "<meta property=\"og:image\" content=\"//cdn.example.com/b.png\"></head><body></body></html>",
                "/tiktok.com/@cook/video/9" to "<html><head></head><body><script>var d = {\"author\":{\"uniqueId\":\"cook\"," +
                    "\"nickname\":\"The Cook\"},\"desc\":\"Slow roasted tomatoes with basil, olive oil and a pinch of salt\"," +
                    "\"coverUrl\":\"https://p19-sign.tiktokcdn.com/t.webp\"}</script></body></html>"
            )
        ).use { pages ->
            val cards = extractMetadataPage("${pages.url}/cards/page")!!
            // With no og tags, the title comes from twitter:title, the description from itemprop
            // and the image from link rel=image_src. Its relative href img/a.png resolves against
            // /cards/page to /cards/img/a.png.
            assertEquals(listOf("Card title", "Schema description", "${pages.url}/cards/img/a.png"), listOf(cards.title, cards.description, cards.imageUrl))
            val plain = extractMetadataPage("${pages.url}/plain")!!
            // The title element and the plain meta description are used. The protocol-relative
            // //cdn.example.com/b.png gets https: even though the page was fetched over http.
            assertEquals(listOf("Only a title", "Plain", "https://cdn.example.com/b.png"), listOf(plain.title, plain.description, plain.imageUrl))
            val tiktok = extractMetadataPage("${pages.url}/tiktok.com/@cook/video/9")!!
            // The author is the nickname from the JSON inside the script, not the uniqueId cook,
            // and the description is its desc.
            assertEquals("The Cook", tiktok.author)
            assertEquals("Slow roasted tomatoes with basil, olive oil and a pinch of salt", tiktok.description)
            // The coverUrl appears percent-encoded at the end, so the image URL carries the cover
            // address encoded rather than being it.
            assertTrue(tiktok.imageUrl, tiktok.imageUrl!!.endsWith("p19-sign.tiktokcdn.com%2Ft.webp"))
        }
    }

    @Test
    fun aPageCutShortOrTooLargeStillGivesMetadata() {
        // The headers come, then the connection drops in the middle of the body.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { socket ->
            thread {
                // Serves one connection. It reads the request up to the blank line, sends one
                // 30-byte chunk (1e in hex) holding the head and title, and closes without the
                // final zero-length chunk.
                socket.accept().use { client ->
                    val request = client.getInputStream().bufferedReader()
                    while (!request.readLine().isNullOrEmpty()) Unit
                    client.getOutputStream().write(
                        "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1e\r\n<html><head><title>Cut</title>\r\n".toByteArray()
                    )
                }
            }
            val url = "http://127.0.0.1:${socket.localPort}/cut"
            // Although the title arrived, the broken body yields all three fields null with only
            // the URL, rather than a partial result or an exception.
            assertEquals(MetadataExtractor.PageMetadata(null, null, null, url), runBlocking { MetadataExtractor.extractMetadata(url) })
        }
        // A body past MAX_PAGE_BYTES (a large file linked directly) is read only up to it.
        val filler = "x".repeat(MetadataExtractor.MAX_PAGE_BYTES)
        // The filler alone fills MAX_PAGE_BYTES, so the title lies inside the limit and the
        // description meta lies past it.
        PageServer(mapOf("/big" to "<html><head><title>Big</title></head><body>$filler<meta name=\"description\" content=\"Past\"></body></html>")).use { pages ->
            val fetched = runBlocking { MetadataExtractor.extractMetadata("${pages.url}/big") }
            // The title is found and the description is null, so nothing after the cutoff was
            // parsed; extractMetadataPage below must behave the same.
            assertEquals(listOf("Big", null), listOf(fetched.title, fetched.description))
            val page = extractMetadataPage("${pages.url}/big")!!
            assertEquals(listOf("Big", null), listOf(page.title, page.description))
        }
    }
}
