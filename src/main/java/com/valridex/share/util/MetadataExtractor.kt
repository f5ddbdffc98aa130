/*
 * Builds link previews for a shared URL: title, description, image, body text and author, taken
 * from the page itself, from a reader proxy, or from X and TikTok endpoints. The suspend entry
 * points move work onto Dispatchers.IO, while the internal helpers make blocking Jsoup requests on
 * the calling thread. fetchPageContent reads a page directly and, on an HTTP error status, retries
 * through the reader proxy, whose plain-text output is mined for a title, an image and an external
 * link. Links found in text, markdown or HTML all pass through extractRealUrl and are ranked by
 * scoreExternalUrl. The X and TikTok helpers try each candidate in turn, keep the first usable
 * answer, and turn request failures into null.
 */
package com.valridex.share.util

import android.util.Log
import java.io.IOException
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.jsoup.HttpStatusException
import org.jsoup.Jsoup

/**
 * Holds no mutable state: its fields are constant strings, a constant size and regexes, so its
 * functions share nothing between calls.
 */
object MetadataExtractor {

    /**
     * Matches from the scheme up to the next whitespace, so trailing punctuation such as a closing
     * parenthesis stays in the match; extractUrlFromText uses this match as is, unlike the helpers
     * that trim URL_TRAILING_PUNCTUATION.
     */
    private val URL_REGEX =
        "https?://[^\\s]+".toRegex(
            RegexOption.IGNORE_CASE
        )

    /**
     * Summary returned by extractMetadata, which never sets author; url always has a value because
     * it falls back to the requested address.
     */
    data class PageMetadata(
        val title: String?,
        val description: String?,
        val imageUrl: String?,
        val url: String,
        val author: String? = null
    )

    /**
     * Built by fetchPageContent and fetchPageContentViaJina, which cap text at 4000 characters and
     * html at 20000; url is the address after redirects or, on the proxy path, the external link
     * that was found.
     */
    data class PageContent(
        val title: String?,
        val description: String?,
        val imageUrl: String?,
        val text: String?,
        val url: String,
        val html: String? = null
    )

    /**
     * Copies the fields of fetchPageContent into PageMetadata; when the fetch gives null, every
     * field except url is null, so callers always get an object and never null.
     */
    suspend fun extractMetadata(urlString: String): PageMetadata = withContext(Dispatchers.IO) {
        val content = fetchPageContent(urlString)
        PageMetadata(content?.title, content?.description, content?.imageUrl, content?.url ?: urlString)
    }

    /**
     * Full page metadata (Open Graph, Twitter card, schema.org, TikTok and X rules), or null.
     */
    suspend fun extractPageMetadata(urlString: String): PageMetadata? = withContext(Dispatchers.IO) {
        extractMetadataPage(urlString)
    }

    /**
     * The page's content; a search.app page is followed to its external link.
     */
    suspend fun extractPageContent(urlString: String): PageContent? = withContext(Dispatchers.IO) {
        // The package-qualified name is needed: an unqualified call here would resolve to this
        // member itself and recurse.
        com.valridex.share.util.extractPageContent(urlString)
    }

    /**
     * Blocks the calling thread until the response arrives or the 20-second timeout ends, so it
     * must not run on the Android main thread.
     */
    internal fun fetchPageContent(url: String): PageContent? {
        // ignoreContentType lets Jsoup parse non-HTML responses instead of rejecting them, and
        // maxBodySize caps how much of a large response is read.
        val connection = Jsoup.connect(url)
            .userAgent("Mozilla/5.0 (Linux; Android 13; SM-G991B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            .timeout(20000)
            .followRedirects(true)
            .maxBodySize(MAX_PAGE_BYTES)
            .ignoreContentType(true)
        // Browser-style request headers, set on the same connection before execute.
        connection.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8")
        connection.header("Accept-Language", "")
        connection.header("Connection", "keep-alive")
        connection.header("Upgrade-Insecure-Requests", "1")
        connection.header("Cache-Control", "max-age=0")

        val response = try {
            connection.execute()
        } catch (e: HttpStatusException) {
            Log.w(TAG, "fetchPageContent HTTP ${e.statusCode} for ${e.url}")
            if (e.url.isNotBlank() && !e.url.contains("search.app", ignoreCase = true)) {
                return fetchPageContentViaJina(e.url)
            }
            return null
        } catch (e: Exception) {
            Log.w(TAG, "fetchPageContent error for $url: ${e.message}")
            return null
        }

        val doc = try {
            response.parse()
        } catch (e: IOException) {
            Log.w(TAG, "fetchPageContent read error for $url: ${e.message}")
            return null
        }
        // The final address after redirects; it is both the returned url and the base for
        // resolving a relative image URL.
        val resolvedUrl = response.url().toString()
        val html = doc.html().take(20000)
        // ifEmpty turns the empty string that attr returns for a missing tag into null, so the
        // fallback below runs; order is og:title, then the title element.
        var title: String? = doc.select("meta[property=og:title]").attr("content").ifEmpty { null }
        if (title == null) {
            title = doc.select("title").text().ifEmpty { null }
        }
        var description: String? =
            doc.select("meta[property=og:description]").attr("content").ifEmpty { null }
        if (description == null) {
            description = doc.select("meta[name=description]").attr("content").ifEmpty { null }
        }
        // Order is og:image, then twitter:image, then the first img with a src.
        var imageUrl: String? = doc.select("meta[property=og:image]").attr("content").ifEmpty { null }
        if (imageUrl == null) {
            imageUrl = doc.select("meta[name=twitter:image]").attr("content").ifEmpty { null }
        }
        // Also catches a blank og:image such as "  ", which is not empty and so skipped the
        // twitter:image check above.
        if (imageUrl.isNullOrBlank()) {
            val firstImg = doc.select("img[src]").firstOrNull()?.absUrl("src")
            imageUrl = if (!firstImg.isNullOrBlank()) firstImg else null
        }
        imageUrl = imageUrl?.let { resolveUrl(resolvedUrl, it) }

        // body() may be null, in which case text stays null.
        val text = doc.body()?.text()?.take(4000)

        return PageContent(title, description, imageUrl, text, resolvedUrl, html)
    }

    /**
     * Returns the first anchor, in document order, that extractRealUrl accepts: Google redirect
     * links are decoded, search.app and other google.com links are skipped. Unlike
     * chooseBestExternalUrl, no scoring is done here. Any request or parse failure gives null.
     */
    internal fun extractFirstExternalLink(url: String): String? {
        return try {
            val doc = Jsoup.connect(url)
                .userAgent("Mozilla/5.0 (Linux; Android 13; SM-G991B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                .timeout(15000)
                .followRedirects(true)
                .maxBodySize(MAX_PAGE_BYTES)
                .ignoreContentType(true)
                .get()

            val hrefs = doc.select("a[href]").mapNotNull { element ->
                val href = element.absUrl("href")
                // absUrl returns an empty string when an href cannot be made absolute, and the
                // prefix test keeps only http and https links.
                if (href.startsWith("http")) href else null
            }

            hrefs.firstNotNullOfOrNull { extractRealUrl(it) }
        } catch (e: Exception) {
            null
        }
    }

    internal fun extractExternalUrlFromText(text: String?): String? {
        if (text.isNullOrBlank()) return null
        val urls = Regex("(https?://\\S+)", RegexOption.IGNORE_CASE)
            .findAll(text)
            .map { it.groupValues[1].trim().trimEnd(*URL_TRAILING_PUNCTUATION) }
            .toList()
        return chooseBestExternalUrl(urls)
    }

    /**
     * Collects plain URLs and also JSON-escaped ones found in inline scripts, then lets
     * chooseBestExternalUrl pick one; null or blank input gives null.
     */
    internal fun extractExternalUrlFromHtml(html: String?): String? {
        if (html.isNullOrBlank()) return null
        val urls = mutableListOf<String>()
        // Stops at quotes and angle brackets so attribute values end cleanly; an escaped
        // "https:\/\/" URL does not match here because a backslash follows the colon.
        Regex("(https?://[^\\s\"'<>]+)", RegexOption.IGNORE_CASE)
            .findAll(html)
            .forEach { urls.add(it.groupValues[1]) }
        Regex("(https?:\\\\/\\\\/[^\\s\"'<>]+)", RegexOption.IGNORE_CASE)
            .findAll(html)
            .forEach { urls.add(it.groupValues[1].replace("\\/", "/")) }
        val cleaned = urls.map { it.trim().trimEnd(*URL_TRAILING_PUNCTUATION) }
        return chooseBestExternalUrl(cleaned)
    }

    private fun extractRealUrl(candidate: String?): String? {
        if (candidate.isNullOrBlank()) return null
        if (candidate.contains("search.app", ignoreCase = true)) return null
        if (candidate.contains("google.com/url", ignoreCase = true)) {
            val q = when {
                // The "q=" test is case-sensitive and matches the first such substring anywhere in
                // the link, so it wins over "url=" when both appear.
                candidate.contains("q=") -> candidate.substringAfter("q=").substringBefore("&")
                candidate.contains("url=") -> candidate.substringAfter("url=").substringBefore("&")
                else -> ""
            }
            if (q.isNotBlank()) {
                // If decoding fails, the raw encoded value is returned instead.
                val decoded = try {
                    URLDecoder.decode(q, "UTF-8")
                } catch (_: Exception) {
                    q
                }
                return decoded
            }
            return null
        }
        if (candidate.contains("google.com", ignoreCase = true)) return null
        return candidate
    }

    /**
     * Fetches the page through the reader proxy, which returns it as plain text, then tries
     * markdown links, bare URLs and finally the HTML patterns; the first non-null result wins and
     * any failure gives null.
     */
    internal fun extractExternalUrlFromJina(url: String): String? {
        return try {
            val jinaUrl = "https://r.jina.ai/http://${url.replaceFirst(Regex("^https?://"), "")}"
            val response = Jsoup.connect(jinaUrl)
                .userAgent("curl/7.88.1")
                .header("Accept", "*/*")
                .timeout(20000)
                .followRedirects(true)
                .ignoreContentType(true)
                .execute()
            val text = response.body()
            extractExternalUrlFromMarkdown(text)
                ?: extractExternalUrlFromText(text)
                ?: extractExternalUrlFromHtml(text)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Fallback for pages that answer with an error status: the proxy text is parsed line by line
     * for "Title:" and "URL Source:" headers, the body after "Markdown Content:" is cleaned into
     * prose, and the result is packed into PageContent. Any failure gives null.
     */
    internal fun fetchPageContentViaJina(url: String): PageContent? {
        return try {
            val jinaUrl = "https://r.jina.ai/http://${url.replaceFirst(Regex("^https?://"), "")}"
            val response = Jsoup.connect(jinaUrl)
                .userAgent("curl/7.88.1")
                .header("Accept", "*/*")
                .timeout(20000)
                .followRedirects(true)
                .ignoreContentType(true)
                .execute()
            val text = response.body()
            if (text.isBlank()) return null
            // MULTILINE makes ^ and $ match at each line, so only a line that begins with "Title:"
            // is read.
            var title = Regex("^Title:\\s*(.+)$", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
                .find(text)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
            val urlSource = Regex(
                "^URL Source:\\s*(.+)$",
                setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
            )
                .find(text)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
            val externalFromText = extractExternalUrlFromMarkdown(text) ?: extractExternalUrlFromText(text)
            // A URL Source that extractRealUrl accepts is preferred; otherwise the best link found
            // in the body.
            val resolvedExternal = extractRealUrl(urlSource) ?: externalFromText
            // The initializer still refers to the parameter, because the new val is not yet in
            // scope there.
            val url = resolvedExternal ?: url
            // Takes the first jpg, jpeg, png or webp URL that is not a search.app icon, or the
            // first such URL if all are icons.
            val imageUrl = Regex("(https?://[^\\s\"'<>]+\\.(?:jpg|jpeg|png|webp))", RegexOption.IGNORE_CASE)
                .findAll(text)
                .map { it.groupValues[1] }
                .toList()
                .let { urls -> urls.firstOrNull { !it.contains("search.app/img/icons", ignoreCase = true) } ?: urls.firstOrNull() }
            // If the marker is missing, the whole text is kept.
            val markdownStart = text.substringAfter("Markdown Content:", text)
            val cleanedText = cleanJinaMarkdown(markdownStart)
            if (title == null) {
                // The cleaned text only has lines with at least 20 letters, so a fallback title is
                // never a short menu item.
                title = cleanedText.lineSequence().firstOrNull()?.trim()
            }
            val snippet = cleanedText.take(4000)
            // description is always null on this path; html holds the raw proxy text rather than
            // page HTML.
            PageContent(title = title, description = null, imageUrl = imageUrl, text = snippet, url = url, html = text.take(20000))
        } catch (_: Exception) {
            null
        }
    }

    private fun extractExternalUrlFromMarkdown(markdown: String?): String? {
        if (markdown.isNullOrBlank()) return null
        val urls = Regex("\\((https?://[^)\\s]+)\\)")
            .findAll(markdown)
            .map { it.groupValues[1].trim().trimEnd(*URL_TRAILING_PUNCTUATION) }
            .toList()
        return chooseBestExternalUrl(urls)
    }

    /**
     * Each candidate first goes through extractRealUrl, so redirect links are decoded and rejected
     * ones are skipped. Only a strictly higher score replaces the current best, so ties keep the
     * earliest candidate. bestScore starts at -1, so the first accepted candidate wins even with a
     * score of 0. An empty list, or one where every candidate is rejected, gives null.
     */
    private fun chooseBestExternalUrl(candidates: List<String>): String? {
        var best: String? = null
        var bestScore = -1
        candidates.forEach { candidate ->
            val cleaned = extractRealUrl(candidate) ?: return@forEach
            val score = scoreExternalUrl(cleaned)
            if (score > bestScore) {
                bestScore = score
                best = cleaned
            }
        }
        return best
    }

    private fun scoreExternalUrl(candidate: String): Int {
        return try {
            val uri = URL(candidate)
            val path = uri.path.trim('/')
            val segments = if (path.isBlank()) 0 else path.split('/').size
            var score = 0
            if (segments >= 2) {
                score += 3
            }
            if (segments == 1 && !candidate.endsWith("/")) {
                score += 1
            }
            // A candidate containing "korben" anywhere, in any case, gains one point.
            if (candidate.contains("korben", ignoreCase = true)) {
                score += 1
            }
            if (uri.query?.isNotBlank() == true) {
                score += 1
            }
            score
        } catch (_: Exception) {
            0
        }
    }

    // Keeps only prose lines: drops links, separators, boilerplate and lines with few letters.
    private fun cleanJinaMarkdown(text: String): String {
        val lines = text.lineSequence()
            .map { it.trim() }
            .toList()
        val cleaned = mutableListOf<String>()
        for (line in lines) {
            if (line.isBlank()) continue
            // Drops markdown link, image and bulleted-link lines.
            if (line.startsWith("[") || line.startsWith("![") || line.startsWith("* [") || line.startsWith("- [")) continue
            // Drops separator lines such as "====" or "----".
            if (line.all { it == '=' || it == '-' }) continue
            // Any line with one of these words is dropped entirely, even if it is prose.
            if (line.contains("search.app", ignoreCase = true) ||
                line.contains("newsletter", ignoreCase = true) ||
                line.contains("patreon", ignoreCase = true) ||
                line.contains("categories", ignoreCase = true)
            ) {
                continue
            }
            val letterCount = line.count { it.isLetter() }
            // Example: "Read more here" has 12 letters and is dropped.
            if (letterCount >= 20) {
                cleaned.add(line)
            }
        }
        return cleaned.joinToString("\n")
    }

    private fun resolveUrl(baseUrl: String, candidate: String): String {
        if (candidate.startsWith("http://") || candidate.startsWith("https://")) return candidate
        return try {
            URL(URL(baseUrl), candidate).toString()
        } catch (_: Exception) {
            candidate
        }
    }

    /**
     * Normalizes the title, then checks it against a set of category names, both as is and with
     * "tiktok" removed. Examples: "Food & Drink" becomes "food and drink" and matches; "TikTok -
     * Comedy" becomes "tiktok comedy", fails the first check, then becomes "comedy" and matches.
     */
    internal fun isGenericTikTokTitle(title: String): Boolean {
        val normalized = title.trim()
            .lowercase()
            .replace("&", "and")
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
        val generic = setOf(
            "food and drink",
            "food",
            "drinks",
            "sports",
            "entertainment",
            "comedy",
            "lifestyle",
            "beauty",
            "pets",
            "travel",
            "gaming",
            "education",
            "science",
            "tech",
            "technology",
            "news",
            "music",
            "arts",
            "family",
            "fashion",
            "nature",
            "animals",
            "relationships",
            "business",
            "diy",
            "home",
            "auto",
            "cars"
        )
        // The first check is not trimmed after punctuation becomes spaces, so "Food!" ("food ")
        // only matches through the trimmed second check.
        if (generic.contains(normalized)) return true
        val stripped = normalized.replace("tiktok", "").trim()
        return generic.contains(stripped)
    }

    /**
     * Only exact matches after trimming and lowercasing count, e.g. "X (formerly Twitter)" is
     * generic but "Post on X" is not.
     */
    internal fun isGenericXTitle(title: String): Boolean {
        val normalized = title.trim().lowercase()
        return normalized == "x" ||
            normalized == "twitter" ||
            normalized == "x / twitter" ||
            normalized == "x (formerly twitter)" ||
            normalized == "twitter / x"
    }

    internal fun extractXTitleFromDescription(description: String?): String? {
        if (description.isNullOrBlank()) return null
        var text = description
            .replace(Regex("https?://\\S+"), " ")
            .trim()
        if (text.isBlank()) return null
        text = text.split("\n").firstOrNull()?.trim() ?: text
        text = text.split(" - ").firstOrNull()?.trim() ?: text
        return text.takeIf { it.isNotBlank() }
    }

    /**
     * Any URL containing these substrings, in any case, is treated as a profile picture, banner or
     * logo rather than post media.
     */
    internal fun isGenericXImage(url: String): Boolean {
        val normalized = url.lowercase()
        return normalized.contains("profile_images") ||
            normalized.contains("profile_banners") ||
            normalized.contains("default_profile") ||
            normalized.contains("x-logo") ||
            normalized.contains("twitter_logo")
    }

    /**
     * Result of the oEmbed lookup; authorHandle is the bare account name taken from author_url.
     */
    internal data class XOEmbedData(
        val text: String?,
        val author: String?,
        val authorHandle: String?,
        val thumbnailUrl: String?
    )

    internal data class XSyndicationData(
        val text: String?,
        val author: String?,
        val thumbnailUrl: String?
    )

    internal data class XUnfurlData(
        val text: String?,
        val author: String?,
        val thumbnailUrl: String?
    )

    internal fun fetchXOEmbedData(urls: List<String>): XOEmbedData? {
        val candidates = urls.filter { it.isNotBlank() }
            .flatMap { listOf(it, stripQueryAndFragment(it)) }
            .distinct()
        for (candidate in candidates) {
            try {
                val apiUrl = "https://publish.twitter.com/oembed?omit_script=1&url=" +
                    URLEncoder.encode(candidate, "UTF-8")
                val response = Jsoup.connect(apiUrl)
                    .ignoreContentType(true)
                    .timeout(10000)
                    .userAgent("Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                    .header("Referer", "")
                    .execute()
                // A non-2xx status already makes execute throw and is caught below; this check
                // also skips other 2xx codes.
                if (response.statusCode() != 200) continue
                val json = JSONObject(response.body())
                val rawTitle = json.optString("title")
                val author = json.optString("author_name").takeIf { it.isNotBlank() }
                val authorUrl = json.optString("author_url")
                val thumb = json.optString("thumbnail_url")
                val html = json.optString("html")
                // The text comes from the title when it has any left after cleaning, otherwise
                // from the first paragraph of the embed HTML.
                val text = extractXTextFromOEmbedTitle(rawTitle) ?: extractXTextFromOEmbedHtml(html)
                val handle = extractXHandleFromAuthorUrl(authorUrl)
                return XOEmbedData(text, author, handle, thumb.takeIf { it.isNotBlank() })
            } catch (_: Exception) {
                // Try next candidate.
            }
        }
        return null
    }

    /**
     * Jsoup decodes HTML entities such as &quot; before matching.
     */
    private fun extractXTextFromOEmbedTitle(title: String?): String? {
        if (title.isNullOrBlank()) return null
        val decoded = Jsoup.parse(title).text()
        var cleaned = decoded.trim()
        if (cleaned.isBlank()) return null
        // "Name on X: \"text\" / X" keeps only the text.
        cleaned = Regex("^.*?\\s+on\\s+(?:X|Twitter)\\s*:\\s*|\\s*/\\s*(?:X|Twitter)\\s*$", RegexOption.IGNORE_CASE)
            .replace(cleaned, "")
            .trim()
            .trim('"', '\u201C', '\u201D', ' ')
        return cleaned.takeIf { it.isNotBlank() }
    }

    private fun extractXTextFromOEmbedHtml(html: String?): String? {
        if (html.isNullOrBlank()) return null
        val doc = Jsoup.parse(html)
        val paragraph = doc.selectFirst("p")?.text()?.trim()
        return paragraph?.takeIf { it.isNotBlank() }
    }

    /**
     * Takes the first path segment after twitter.com or x.com, e.g. ".../x.com/someone" gives
     * "someone"; no match gives null.
     */
    private fun extractXHandleFromAuthorUrl(authorUrl: String?): String? {
        if (authorUrl.isNullOrBlank()) return null
        val match = Regex("(?:twitter\\.com|x\\.com)/([A-Za-z0-9_]+)", RegexOption.IGNORE_CASE).find(authorUrl.trim())
        return match?.groupValues?.getOrNull(1)
    }

    internal fun fetchXSyndicationData(url: String): XSyndicationData? {
        // A URL without "/status/<digits>" returns null without any request.
        val tweetId = extractXStatusId(url) ?: return null
        return try {
            val apiUrl = "https://cdn.syndication.twimg.com/tweet?id=$tweetId"
            val response = Jsoup.connect(apiUrl)
                .ignoreContentType(true)
                .timeout(10000)
                .userAgent("Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                .execute()
            if (response.statusCode() != 200) return null
            val json = JSONObject(response.body())
            val text = json.optString("text").takeIf { it.isNotBlank() }
            val user = json.optJSONObject("user")
            val name = user?.optString("name")?.takeIf { it.isNotBlank() }
            val screen = user?.optString("screen_name")?.takeIf { it.isNotBlank() }
            val author = when {
                name != null && screen != null -> "$name @$screen"
                name != null -> name
                screen != null -> "@$screen"
                else -> null
            }
            val mediaDetails = json.optJSONArray("mediaDetails")
            var thumbnail: String? = null
            // Video and animated_gif entries take the poster image, then the media URL, and the
            // loop stops at the first that has one. Other entries only fill an empty thumbnail.
            // Example: [photo A, video with poster P] yields P.
            if (mediaDetails != null) {
                for (i in 0 until mediaDetails.length()) {
                    val media = mediaDetails.optJSONObject(i) ?: continue
                    val type = media.optString("type")
                    val posterUrl = media.optString("poster_image").takeIf { it.isNotBlank() }
                    val mediaUrl = media.optString("media_url_https").takeIf { it.isNotBlank() }
                        ?: media.optString("media_url").takeIf { it.isNotBlank() }
                    if (type.equals("video", ignoreCase = true) || type.equals("animated_gif", ignoreCase = true)) {
                        thumbnail = posterUrl ?: mediaUrl ?: thumbnail
                        if (thumbnail != null) break
                    } else if (thumbnail == null) {
                        thumbnail = mediaUrl
                    }
                }
            }
            XSyndicationData(text, author, thumbnail)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns the digits after the first "/status/" in the URL.
     */
    private fun extractXStatusId(url: String): String? {
        val match = Regex("/status/(\\d+)").find(url)
        return match?.groupValues?.getOrNull(1)
    }

    /**
     * Tries the three unfurl endpoints in order and returns the first 200 response that parses as
     * JSON. Fields are read from the nested "tweet" object first, then from top-level keys. A
     * failure moves on to the next endpoint, and null is returned when all fail.
     */
    internal fun fetchXUnfurlData(url: String): XUnfurlData? {
        val tweetId = extractXStatusId(url) ?: return null
        val endpoints = listOf(
            "https://api.fxtwitter.com/status/$tweetId",
            "https://api.vxtwitter.com/status/$tweetId",
            "https://api.fixupx.com/status/$tweetId"
        )
        for (endpoint in endpoints) {
            try {
                val response = Jsoup.connect(endpoint)
                    .ignoreContentType(true)
                    .timeout(10000)
                    .userAgent("Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                    .execute()
                if (response.statusCode() != 200) continue
                val json = JSONObject(response.body())
                val tweet = json.optJSONObject("tweet")
                val text = tweet?.optString("text")?.takeIf { it.isNotBlank() }
                    ?: json.optString("text").takeIf { it.isNotBlank() }
                val author = tweet?.optJSONObject("author")
                val name = author?.optString("name")?.takeIf { it.isNotBlank() }
                    ?: json.optString("author_name").takeIf { it.isNotBlank() }
                val handle = author?.optString("screen_name")?.takeIf { it.isNotBlank() }
                    ?: json.optString("author_screen_name").takeIf { it.isNotBlank() }
                val authorLabel = when {
                    name != null && handle != null -> "$name @$handle"
                    name != null -> name
                    handle != null -> "@$handle"
                    else -> null
                }
                val media = tweet?.optJSONObject("media")
                // Uses the "videos" array when present, otherwise "all".
                val videos = media?.optJSONArray("videos") ?: media?.optJSONArray("all")
                var thumbnail: String? = null
                if (videos != null) {
                    for (i in 0 until videos.length()) {
                        val video = videos.optJSONObject(i) ?: continue
                        val type = video.optString("type")
                        val thumb = video.optString("thumbnail_url").takeIf { it.isNotBlank() }
                        val videoUrl = video.optString("media_url_https").takeIf { it.isNotBlank() }
                            ?: video.optString("media_url").takeIf { it.isNotBlank() }
                            ?: video.optString("url").takeIf { it.isNotBlank() }
                        // Same choice as fetchXSyndicationData, except that non-video entries
                        // prefer the media URL and then thumbnail_url.
                        if (type.equals("video", ignoreCase = true) || type.equals("animated_gif", ignoreCase = true)) {
                            thumbnail = thumb ?: videoUrl ?: thumbnail
                            if (thumbnail != null) break
                        } else if (thumbnail == null) {
                            thumbnail = videoUrl ?: thumb
                        }
                    }
                }
                return XUnfurlData(text, authorLabel, thumbnail)
            } catch (_: Exception) {
                // Try next endpoint.
            }
        }
        return null
    }

    /**
     * Collapses whitespace; text over 120 characters becomes its first 117, right-trimmed, plus
     * "...", so the result is at most 120 characters long.
     */
    internal fun buildTitleFromDescription(description: String?): String? {
        if (description.isNullOrBlank()) return null
        val cleaned = description.replace(Regex("\\s+"), " ").trim()
        if (cleaned.isBlank()) return null
        return if (cleaned.length > 120) {
            cleaned.take(117).trimEnd() + "..."
        } else {
            cleaned
        }
    }

    internal fun extractTikTokAuthorFromUrl(url: String): String? {
        val match = Regex("tiktok\\.com/@([^/?#]+)", RegexOption.IGNORE_CASE).find(url) ?: return null
        return sanitizeTikTokAuthor(match.groupValues[1])
    }

    internal fun sanitizeTikTokAuthor(raw: String): String? {
        val cleaned = raw.replace(Regex("\\s+"), " ")
            .trim()
            .removePrefix("@")
        return cleaned.takeIf { it.isNotBlank() }
    }

    /**
     * Uses the same candidate expansion as fetchXOEmbedData. The first non-blank thumbnail_url is
     * returned after the TikTok clean-up in sanitizeImageUrl. Errors and responses that are not
     * JSON move on to the next candidate.
     */
    internal fun fetchTikTokOEmbedImage(urls: List<String>): String? {
        val candidates = urls.filter { it.isNotBlank() }
            .flatMap { listOf(it, stripQueryAndFragment(it)) }
            .distinct()
        for (candidate in candidates) {
            try {
                val oEmbedUrl = "https://www.tiktok.com/oembed?url=" + URLEncoder.encode(candidate, "UTF-8")
                val response = Jsoup.connect(oEmbedUrl)
                    .ignoreContentType(true)
                    .timeout(10000)
                    .userAgent("Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                    .header("Referer", "https://www.tiktok.com/")
                    .execute()
                val json = JSONObject(response.body())
                val thumbnail = json.optString("thumbnail_url")
                if (thumbnail.isNotBlank()) {
                    return sanitizeImageUrl(thumbnail, isTikTok = true)
                }
            } catch (_: Exception) {
                // Try next candidate.
            }
        }
        return null
    }

    /**
     * Makes its own oEmbed requests, separate from fetchTikTokOEmbedImage, and returns the first
     * non-blank author_name after sanitizeTikTokAuthor.
     */
    internal fun fetchTikTokOEmbedAuthor(urls: List<String>): String? {
        val candidates = urls.filter { it.isNotBlank() }
            .flatMap { listOf(it, stripQueryAndFragment(it)) }
            .distinct()
        for (candidate in candidates) {
            try {
                val oEmbedUrl = "https://www.tiktok.com/oembed?url=" + URLEncoder.encode(candidate, "UTF-8")
                val response = Jsoup.connect(oEmbedUrl)
                    .ignoreContentType(true)
                    .timeout(10000)
                    .userAgent("Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                    .header("Referer", "https://www.tiktok.com/")
                    .execute()
                val json = JSONObject(response.body())
                val author = json.optString("author_name")
                if (author.isNotBlank()) {
                    return sanitizeTikTokAuthor(author)
                }
            } catch (_: Exception) {
                // Try next candidate.
            }
        }
        return null
    }

    private fun stripQueryAndFragment(url: String): String {
        // The fragment is removed first, so "a?b#c" becomes "a".
        return url.substringBefore('#').substringBefore('?')
    }

    internal fun isHttpUrl(url: String?): Boolean {
        // The prefix check is case-sensitive; null gives false.
        return url?.startsWith("http://") == true || url?.startsWith("https://") == true
    }

    internal fun buildImageProxyUrl(imageUrl: String): String {
        // The image URL is percent-encoded so its own query string stays inside the single url
        // parameter of the image proxy.
        return "https://images.weserv.nl/?url=" + URLEncoder.encode(imageUrl, "UTF-8")
    }

    internal fun sanitizeImageUrl(rawUrl: String, isTikTok: Boolean): String {
        var s = rawUrl
            .replace("\\u002F", "/")
            .replace("\\u0026", "&")
            .replace("\\u003D", "=")
            .replace("\\/", "/")
            .trim()
        if (isTikTok) {
            val marker = "tiktok.com//"
            val idx = s.indexOf(marker)
            if (idx >= 0) {
                val rest = s.substring(idx + marker.length).trimStart('/')
                if (
                    rest.startsWith("p16-") ||
                    rest.startsWith("p19-") ||
                    rest.startsWith("p77-")
                ) {
                    s = "https://$rest"
                }
            }
        }
        return s
    }

    fun extractUrlFromText(text: String): String? {
        // Returns the first match untrimmed, or null when the text has no URL.
        return URL_REGEX.find(text)?.value
    }

    private fun extractTikTokVideoId(url: String): String? {
        for (pattern in listOf(
            Regex("/video/(\\d+)"),
            Regex("@[^/]+/video/(\\d+)"),
            Regex("video/(\\d+)")
        )) {
            val id = pattern.find(url)?.groupValues?.get(1)
            if (id != null) return id
        }
        return null
    }

    private fun buildTikTokThumbnailUrl(videoId: String): String? {
        return null
    }

    private const val TAG = "MetadataExtractor"
    // A page is read up to this many bytes: a large file linked directly is cut there, not read whole.
    internal const val MAX_PAGE_BYTES = 5 * 1024 * 1024
    private const val JINA_USER_AGENT = "curl/7.88.1"
    // Punctuation that ends a sentence or closes brackets and quotes around a URL in text, not part of it.
    private val URL_TRAILING_PUNCTUATION = charArrayOf('.', ',', ';', ':', '!', '?', ')', ']', '"', '\'')
    private fun debugLog(message: () -> String) {
    }

}
