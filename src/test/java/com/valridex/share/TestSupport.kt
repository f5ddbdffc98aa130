/*
 * Shared helpers for the Robolectric UI tests: fixed keys for the server and AI stubs, the
 * application context and its strings, storing an AppConfig before an activity reads it, and a
 * text share intent aimed at ShareActivity. PageServer serves canned HTML on a loopback port and
 * swaps its own base URL in for the BASE token, so pages can link back to themselves. AiStandIn is
 * a JUnit rule that starts an AI stub before each test and points KeywordExtractor at it through a
 * system property. It clears that property afterwards.
 */
package com.valridex.share

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.valridex.share.data.model.AppConfig
import com.valridex.share.data.repository.SecurePreferencesRepository
import com.valridex.share.stubs.AiServiceStub
import com.valridex.share.ui.ShareActivity
import com.valridex.share.util.KeywordExtractor
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.rules.ExternalResource

/**
 * Key the Valridex server stub accepts; any other key is refused by it.
 */
const val SERVER_KEY = "valridex-test-key"
const val AI_KEY = "ai-test-key"

fun app(): Application = ApplicationProvider.getApplicationContext()

fun string(id: Int, vararg args: Any): String = app().getString(id, *args)

/**
 * Writes through a fresh repository, so a config saved before a launch is what the activity loads.
 */
fun saveConfig(config: AppConfig) = SecurePreferencesRepository(app()).saveConfig(config)

fun shareIntent(text: String?): Intent = Intent(app(), ShareActivity::class.java)
    .setAction(Intent.ACTION_SEND)
    .setType("text/plain")
    .putExtra(Intent.EXTRA_TEXT, text)

/**
 * Polls for up to 20 seconds until at least one node shows the text; with substring set, a node
 * containing the text is enough.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Serves fixed HTML pages on a loopback port, by path. */
class PageServer(private val pages: Map<String, String>) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The root context receives every path, and the page is looked up by exact request path.
        createContext("/") { exchange ->
            val page = pages[exchange.requestURI.path]
            // The url getter works here because the handler only runs after start() has bound the
            // port.
            val bytes = (page ?: "not found").replace("BASE", url).toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            // The content length is the byte count, which can exceed the character count for
            // non-ASCII UTF-8 pages.
            exchange.sendResponseHeaders(if (page == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /**
     * Stops at once, without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}

/** Runs the AI stand-in for one test, with KeywordExtractor pointed at it. */
class AiStandIn : ExternalResource() {
    lateinit var stub: AiServiceStub

    override fun before() {
        stub = AiServiceStub(AI_KEY)
        // The stub exists before its URL is published, so KeywordExtractor never reads a property
        // that points nowhere.
        System.setProperty(KeywordExtractor.AI_URL_PROPERTY, stub.url)
    }

    override fun after() {
        // The property is cleared before the stub closes, so later tests don't inherit a dead URL.
        System.clearProperty(KeywordExtractor.AI_URL_PROPERTY)
        stub.close()
    }
}
