/*
 * Handles ACTION_SEND shares: it shows the Compose ShareScreen and turns the shared text, subject
 * and stream URI into a ShareData passed to ShareViewModel.processShareData. onCreate sets up the
 * view model and content, then parses the launch intent, and onNewIntent parses later shares on
 * the same instance. The title comes from the first text line or a usable subject, and the author
 * hint from a TikTok-style subject or from Instagram text patterns. A non-send intent or blank
 * text shows a toast and finishes.
 */
package com.valridex.share.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import com.valridex.share.R
import com.valridex.share.data.model.ShareData
import com.valridex.share.ui.theme.ValridexShareTheme
import com.valridex.share.ui.viewmodel.ShareViewModel

class ShareActivity : AppCompatActivity() {

    private lateinit var viewModel: ShareViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be assigned before setContent and handleShareIntent, since both read viewModel.
        viewModel = ViewModelProvider(this).get(ShareViewModel::class.java)

        setContent {
            ValridexShareTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    ShareScreen(viewModel = viewModel)
                }
            }
        }

        handleShareIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShareIntent(intent)
    }

    private fun handleShareIntent(intent: Intent?) {
        if (intent != null && intent.action == Intent.ACTION_SEND) {
            val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
            val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)
            // API 33 and above use the typed getParcelableExtra; older versions fall back to the
            // deprecated untyped overload.
            val imageUri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(Intent.EXTRA_STREAM)
            }

            if (!sharedText.isNullOrBlank()) {
                val extractedTitle = extractTitleFromText(sharedText)
                val isTikTok = sharedText.contains("tiktok.com", ignoreCase = true)
                // Subjects containing "TikTok -" are kept out of the title and used only for
                // author extraction.
                val hasRealSubject = !subject.isNullOrBlank() && !subject.contains("TikTok -", ignoreCase = true)
                // The !! cannot throw here because hasRealSubject is true only when subject is
                // non-null.
                val isGenericSubject = hasRealSubject && isGenericTikTokTitle(subject!!)
                // Prefer the title from the text, then a non-generic subject
                val sharedTitle: String? = when {
                    extractedTitle != null -> extractedTitle
                    // For example, subject "Comedy" with TikTok text is generic and gives null,
                    // while the same subject with non-TikTok text is used as the title.
                    hasRealSubject && (!isTikTok || !isGenericSubject) -> subject
                    else -> null
                }

                // The subject goes first so the Instagram patterns can match text from both
                // sources.
                val analysisText = listOfNotNull(subject, sharedText).joinToString("\n")
                val authorFromSubject = extractTikTokAuthor(subject)
                // An author from a TikTok subject takes precedence over any Instagram match.
                val authorHint = authorFromSubject ?: extractInstagramAuthor(analysisText)
                val shareData = ShareData(
                    title = sharedTitle,
                    imageUrl = imageUri?.toString(),
                    rawText = sharedText,
                    author = authorHint
                )

                viewModel.processShareData(shareData)
            } else {
                showErrorAndFinish(getString(R.string.error_no_content))
            }
        } else {
            showErrorAndFinish(getString(R.string.error_no_content))
        }
    }

    private fun showErrorAndFinish(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun extractTitleFromText(text: String?): String? {
        if (text.isNullOrBlank()) return null
        val firstLine = text.lines().firstOrNull()?.trim() ?: return null
        val urlMatch = TITLE_URL_PATTERN.find(firstLine)
        if (urlMatch != null) {
            val withoutUrl = firstLine.substring(0, urlMatch.range.first).trim()
            if (withoutUrl.isNotBlank() && withoutUrl.length < 200) {
                return withoutUrl
            }
        } else if (!firstLine.contains("://") && firstLine.length < 200) {
            return firstLine
        }
        return null
    }

    private fun extractTikTokAuthor(subject: String?): String? {
        if (subject.isNullOrBlank()) return null
        // Example: "TikTok - chefanna" captures "chefanna", while "TikTok | TikTok" captures
        // "TikTok" and is rejected below.
        val match = Regex("(?i)tiktok\\s*[-·•|:]\\s*([^\\n]+)").find(subject)
        val candidate = match?.groupValues?.get(1)?.trim()
        if (candidate.isNullOrBlank()) return null
        if (candidate.equals("tiktok", ignoreCase = true)) return null
        return candidate
    }

    private fun extractInstagramAuthor(text: String?): String? {
        if (text.isNullOrBlank()) return null
        if (!text.contains("instagram.com", ignoreCase = true)) return null

        // The patterns are tried in order and the first usable candidate wins, so the bare URL
        // path pattern acts only as a fallback.
        val patterns = listOf(
            Regex("[-–•]\\s*([A-Za-z0-9._]{2,})\\s+on\\s+[^\\n:]{3,40}:", RegexOption.IGNORE_CASE),
            Regex("([^\\n]{2,80})\\s+sur\\s+Instagram\\s*:", RegexOption.IGNORE_CASE),
            Regex("([^\\n]{2,80})\\s+on\\s+Instagram\\s*:", RegexOption.IGNORE_CASE),
            Regex("-\\s*([A-Za-z0-9._]{2,})\\s+(le|on)\\s+[^\\n:]{3,40}:", RegexOption.IGNORE_CASE),
            Regex("instagram\\.com/([A-Za-z0-9._]{2,})", RegexOption.IGNORE_CASE)
        )
        // These path segments, such as /p/ or /reel/, are not usernames, so a candidate equal to
        // one of them makes the loop try the next pattern.
        val invalid = setOf("instagram", "p", "reel", "tv", "stories", "explore")

        for (pattern in patterns) {
            val match = pattern.find(text)
            val candidate = match?.groupValues?.getOrNull(1)?.trim()
                ?.trimEnd('.', ':', '"', '\'')
                ?.replace(Regex("\\s+"), " ")
            if (candidate.isNullOrBlank()) continue
            if (candidate.lowercase() in invalid) continue
            return candidate
        }
        return null
    }

    private fun isGenericTikTokTitle(title: String): Boolean {
        // Example: "Food & Drink" normalizes to "food and drink", which is in the set.
        val normalized = title.trim().lowercase()
            .replace("&", "and")
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")

        val genericTitles = setOf(
            "food and drink", "food", "drinks", "sports", "entertainment", "comedy",
            "lifestyle", "beauty", "pets", "travel", "gaming", "education", "science", "tech", "technology", "news",
            "music", "arts", "family", "fashion", "nature", "animals", "relationships", "business", "diy", "home",
            "auto", "cars"
        )

        if (normalized in genericTitles) return true

        // Handles subjects such as "Comedy TikTok": "comedy tiktok" loses "tiktok" and trims to
        // "comedy", which matches.
        val noTikTok = normalized.replace("tiktok", "").trim()
        return noTikTok in genericTitles
    }

    companion object {
        /**
         * The URL match ends at the first whitespace, so any text after the URL on the first line
         * is dropped along with it.
         */
        private val TITLE_URL_PATTERN = Regex("(https?://[^\\s]+)")
    }
}
