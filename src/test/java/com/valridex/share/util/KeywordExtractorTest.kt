package com.valridex.share.util

import com.valridex.share.AI_KEY
import com.valridex.share.AiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeywordExtractorTest {
    @get:Rule
    val ai = AiStandIn()

    @Test
    fun eachEnginesModelListKeepsOnlyItsUsableModels() = runBlocking {
        // The stub lists gemini-2.0-flash, gemini-1.5-pro and text-embedding-004 as models/ names;
        // only the two Gemini ids come back, without the prefix and with gemini-1.5-pro first.
        assertEquals(
            listOf("gemini-1.5-pro", "gemini-2.0-flash"),
            KeywordExtractor.fetchAvailableGeminiModels(AI_KEY).map { it.first }
        )
        // dall-e-3, which the stub also lists, is expected to be left out.
        assertEquals(listOf("gpt-4o-mini", "o1-mini"), KeywordExtractor.fetchAvailableOpenAiModels(AI_KEY).map { it.first })
        // Whisper is left out; the known models are added.
        assertEquals(
            listOf("llama-3.1-8b-instant", "llama-3.2-11b-vision-preview", "llama-3.3-70b-versatile"),
            KeywordExtractor.fetchAvailableGroqModels(AI_KEY).map { it.first }
        )
        assertEquals(
            listOf("meta-llama/llama-3.3-70b-instruct:free" to "Llama 3.3 70B (free)", "openai/gpt-4o-mini" to "GPT-4o mini"),
            KeywordExtractor.fetchAvailableOpenRouterModels(AI_KEY)
        )
        val refused = runCatching { KeywordExtractor.fetchAvailableOpenAiModels("wrong") }.exceptionOrNull()
        assertTrue(refused?.message, refused?.message?.contains("Code 401") == true)
    }

    @Test
    fun openRouterRetriesWhenRateLimitedThenGivesUp() = runBlocking {
        val statuses = mutableListOf<String>()
        // One 429 with Retry-After 0, then an answer: the stub drops the Texte: label and replies
        // with the first two sentences, one per line.
        ai.stub.busyResponses.set(1)
        val summary = KeywordExtractor.extractSummaryWithOpenRouter(
            "Texte: Cats sleep a lot. They also play.", AI_KEY, "m:free", "en"
        ) { statuses.add(it) }
        assertEquals("Cats sleep a lot.\nThey also play.", summary)
        assertEquals(listOf("wait"), statuses)

        statuses.clear()
        // Three 429s in a row give two waits and then a failure, so the third refused attempt is
        // the last one.
        ai.stub.busyResponses.set(3)
        val failure = runCatching {
            KeywordExtractor.extractSummaryWithOpenRouter("Texte: Cats.", AI_KEY, "m:free", "en") { statuses.add(it) }
        }.exceptionOrNull()
        assertTrue(failure?.message, failure?.message?.contains("Code 429") == true)
        assertEquals(listOf("wait", "wait", "failed"), statuses)
    }
}
