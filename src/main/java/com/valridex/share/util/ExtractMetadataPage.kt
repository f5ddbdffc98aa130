/*
 * Downloads one web page with Jsoup and builds a MetadataExtractor.PageMetadata holding a title,
 * description, image URL, the final URL and an author, or returns null when the download or
 * parsing throws. The mutable locals title, description, author and rawImageUrl are shared by
 * every later stage, and most stages only fill a field that is still null, so the order of the
 * stages decides which source wins. Generic meta tags run for every page. After them, TikTok pages
 * get regex scans of embedded scripts, JSON-LD and raw HTML, and X/Twitter pages get
 * MetadataExtractor's remote lookups. The image is then resolved against the final URL and
 * sanitized, and blank fields become null.
 */
package com.valridex.share.util

import java.net.URL
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Extrait les méta-données d'une page web (titre, description, image, auteur).
 */
internal fun extractMetadataPage(urlString: String): MetadataExtractor.PageMetadata? {
    // Everything below runs inside this try, so any exception ends in one of the catch blocks at
    // the bottom, and each of them logs and returns null.
    return try {
        // The URL constructor throws on malformed input, and the general catch below turns that
        // into a null result. The URL goes to the network in the form that URL.toString()
        // produces.
        val normalized = URL(urlString).toString()
        
        // User agent plus réaliste pour TikTok
        val userAgent = if (normalized.contains("tiktok.com", ignoreCase = true)) {
            "Mozilla/5.0 (Linux; Android 13; SM-G991B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 TikTokApp/30.0.0"
        } else {
            "Mozilla/5.0 (Linux; Android 13; SM-G991B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
        }
        
        // Pages up to MAX_PAGE_BYTES, large ones with embedded JSON included, are read in full; a
        // larger body (a file linked directly) is cut there. ignoreContentType lets non-HTML
        // responses be parsed instead of rejected.
        val connection = Jsoup.connect(normalized)
            .userAgent(userAgent)
            .timeout(20000) // 20 secondes de timeout
            .followRedirects(true)
            .maxBodySize(MetadataExtractor.MAX_PAGE_BYTES)
            .ignoreContentType(true)
        
        // Ajouter des headers supplémentaires
        connection.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8")
        // These headers, with the user agent above, make the request look like a top-level browser
        // navigation. Accept-Language puts French first, so sites that localise may return French
        // titles and descriptions.
        connection.header("Accept-Language", "fr-FR,fr;q=0.9,en-US;q=0.8,en;q=0.7")
        connection.header("Connection", "keep-alive")
        connection.header("Upgrade-Insecure-Requests", "1")
        connection.header("Sec-Fetch-Dest", "document")
        connection.header("Sec-Fetch-Mode", "navigate")
        connection.header("Sec-Fetch-Site", "none")
        connection.header("Cache-Control", "max-age=0")
        
        // Headers spécifiques pour TikTok
        if (normalized.contains("tiktok.com", ignoreCase = true)) {
            // This test uses the requested URL, while isTikTok below tests the URL after
            // redirects, so the two can disagree when a redirect enters or leaves tiktok.com.
            connection.header("Referer", "https://www.tiktok.com/")
            connection.header("Origin", "https://www.tiktok.com")
        }

            // execute() follows redirects, which are enabled above, and throws HttpStatusException
            // for an error status. That exception is caught separately at the bottom.
            val response: Connection.Response = connection.execute()

        val doc: Document = response.parse()
        // This is the URL after redirects, not a rel=canonical link. It is the base for relative
        // image URLs, it is passed to the X and TikTok lookups, and it is returned in the result.
        val canonicalUrl = response.url().toString()
        val isTikTok = canonicalUrl.contains("tiktok.com", ignoreCase = true)
        // Both host flags are plain substring tests on the whole final URL, not on the parsed
        // host.
        val isXHost = canonicalUrl.contains("x.com", ignoreCase = true) ||
                canonicalUrl.contains("twitter.com", ignoreCase = true)

        // Extraire les méta-données Open Graph et Twitter Card
        // Priorité 1: Open Graph (og:)
        var title = doc.select("meta[property=og:title]").attr("content").ifEmpty { null }
        
        // Priorité 2: Twitter Card (twitter:)
        if (title == null) {
            // Elements.attr returns the attribute of the first matching element, or "" when
            // nothing matches. ifEmpty maps that "" to null, so each fallback below only runs
            // while title is still null.
            title = doc.select("meta[name=twitter:title]").attr("content").ifEmpty { null }
        }
        
        // Priorité 3: itemprop (Schema.org)
        if (title == null) {
            title = doc.select("meta[itemprop=name]").attr("content").ifEmpty { null }
        }

        // Priorité 4: title standard (généralement en dernier)
        if (title == null) {
            title = doc.select("meta[name=title]").attr("content").ifEmpty { null }
        }
        
        // Priorité 5: balise <title> (généralement en dernier recours)
        if (title == null) {
            // text() joins the text of every matching title element. A value containing "TikTok -"
            // is rejected and leaves title null.
            title = doc.select("title").text().takeIf { it.isNotEmpty() && !it.contains("TikTok -", ignoreCase = true) }
        }

        // The description follows the same og, twitter, itemprop and name order as the title, but
        // it has no fallback to the title element.
        var description = doc.select("meta[property=og:description]").attr("content").ifEmpty { null }
        if (description == null) {
            description = doc.select("meta[name=twitter:description]").attr("content").ifEmpty { null }
        }
        
        // Priorité 3: itemprop (Schema.org)
        if (description == null) {
            description = doc.select("meta[itemprop=description]").attr("content").ifEmpty { null }
        }
        
        if (description == null) {
            description = doc.select("meta[name=description]").attr("content").ifEmpty { null }
        }

        // Only the generic author meta tag is read here. The TikTok and X stages below may replace
        // this value.
        var author = doc.select("meta[name=author]").attr("content").ifEmpty { null }

        // Eight sources are tried in order and the first non-empty value wins. The value may still
        // be relative or protocol-relative, and it is resolved after the host-specific stages.
        var rawImageUrl = doc.select("meta[property=og:image]").attr("content").ifEmpty { null }
        if (rawImageUrl == null) {
            // Essayer og:image:url (variante de og:image)
            rawImageUrl = doc.select("meta[property=og:image:url]").attr("content").ifEmpty { null }
        }
        if (rawImageUrl == null) {
            // Essayer og:image:secure_url (variante sécurisée)
            rawImageUrl = doc.select("meta[property=og:image:secure_url]").attr("content").ifEmpty { null }
        }
        if (rawImageUrl == null) {
            rawImageUrl = doc.select("meta[name=twitter:image]").attr("content").ifEmpty { null }
        }
        if (rawImageUrl == null) {
            rawImageUrl = doc.select("meta[name=twitter:image:src]").attr("content").ifEmpty { null }
        }
        if (rawImageUrl == null) {
            rawImageUrl = doc.select("meta[itemprop=image]").attr("content").ifEmpty { null }
        }
        if (rawImageUrl == null) {
            rawImageUrl = doc.select("meta[name=image]").attr("content").ifEmpty { null }
        }
        if (rawImageUrl == null) {
            rawImageUrl = doc.select("link[rel=image_src]").attr("href").ifEmpty { null }
        }

        // Every TikTok-only stage lives in this block. Each stage either fills fields that are
        // still null or, for the description and author, replaces them with script data.
        if (isTikTok) {
            // Generic TikTok titles are dropped before the script scan so that text from the
            // scripts can take their place.
            if (title != null && MetadataExtractor.isGenericTikTokTitle(title)) {
                title = null
            }
            var tiktokScriptUsed = false
            // The longest scripts come first, since large state blobs are the likeliest to hold
            // the video data. Shorter scripts can therefore overwrite author and description
            // values that a longer one set.
            val tiktokScripts = doc.select("script").sortedByDescending { it.html().length }
            
            for (script in tiktokScripts) {
                try {
                    val scriptContent = script.html()
                    // Scripts under 50 characters are skipped without being counted as relevant.
                    if (scriptContent.length < 50) continue
                    
                    // Chercher des patterns spécifiques TikTok dans le contenu du script
                    val hasRelevantData = scriptContent.contains("\"text\":") || 
                        scriptContent.contains("\"cover\":") || 
                        scriptContent.contains("\"videoData\":") ||
                        scriptContent.contains("\"itemInfo\":") ||
                        scriptContent.contains("UNIVERSAL_DATA_FOR_REHYDRATION") ||
                        scriptContent.contains("SIGI_STATE") ||
                        scriptContent.contains("videoMeta") ||
                        (scriptContent.contains("\"http") && scriptContent.contains("tiktokcdn")) ||
                        (scriptContent.length > 5000 && scriptContent.contains("\"video\""))
                    
                    // An irrelevant script ends the scan once image, title and description are all
                    // set. Otherwise the loop moves on to the next script.
                    if (!hasRelevantData) {
                        if (rawImageUrl != null && title != null && description != null) {
                            break
                        }
                        continue
                    }
                        
                        // The flag is set once any relevant script is seen, even if nothing is
                        // extracted from it. It then blocks the broader all-scripts pass further
                        // down.
                        tiktokScriptUsed = true
                        
                        // Extraire l'image (cover) avec plusieurs méthodes
                        if (rawImageUrl == null) {
                            // Méthode 1: Chercher "cover" (priorité haute)
                            val coverPatterns = listOf(
                                Regex("\"(?:cover|coverUrl)\"\\s*:\\s*\"([^\"]+)\""),
                                Regex("\"(?:thumbnail|thumbnailUrl)\"\\s*:\\s*\"([^\"]+)\""),
                                Regex("\"(?:dynamicCover|originCover)\"\\s*:\\s*\"([^\"]+)\""),
                                Regex("\"video\"\\s*:\\s*\\{[^}]*\"(?:cover|coverUrl)\"\\s*:\\s*\"([^\"]+)\""),
                                Regex("\"itemInfo\"\\s*:\\s*\\{[^}]*\"(?:cover|coverUrl)\"\\s*:\\s*\"([^\"]+)\""),
                                Regex("\\\\\"(?:cover|coverUrl)\\\\\"\\s*:\\s*\\\\\"([^\\\\\"]+)\\\\\""),
                                Regex("(https://[^\"]*tiktokcdn[^\"]*\\.(jpg|jpeg|png|webp))", RegexOption.IGNORE_CASE)
                            )
                            
                            for (pattern in coverPatterns) {
                            val matches = pattern.findAll(scriptContent)
                                for (match in matches) {
                                    // Group 1 holds the URL in every pattern, including the last
                                    // one, whose group 1 is the full URL and whose group 2 is only
                                    // the extension.
                                    val url = match.groupValues[1]
                                        .replace("\\/", "/")
                                    .replace("\\\"", "\"")
                                    .replace("\\\\", "\\")
                                    .trim()
                                    // Vérifier que c'est une URL TikTok valide
                                    if (url.isNotEmpty() && (url.startsWith("http") || url.startsWith("//")) && url.contains("tiktok")) {
                                                // This break leaves only the loop over matches. The
                                                // check below then leaves the loop over patterns.
                                                rawImageUrl = url
                                                break
                                    }
                                        }
                                if (rawImageUrl != null) break
                            }
                        }
                        
                        // Méthode 2: Extraire le texte/description
                        val foundTexts = mutableListOf<String>()
                        
                        // Patterns dynamiques pour capturer plusieurs occurrences
                        val textRegexes = listOf(
                            Regex("\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\[^\"]){1,500})\""),  // "text": "..."
                            Regex("\"desc\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\[^\"]){1,500})\""),  // "desc": "..."
                            Regex("\"title\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\[^\"]){1,300})\""),  // "title": "..."
                            Regex("\"description\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\[^\"]){1,500})\""),  // "description": "..."
                            Regex("\"videoData\"\\s*:\\s*\\{[^}]*\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\[^\"]){1,500})\""),
                            Regex("\"itemInfo\"\\s*:\\s*\\{[^}]*\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\[^\"]){1,500})\""),
                            Regex("\\\\\"text\\\\\"\\s*:\\s*\\\\\"((?:[^\\\\\"]|\\\\[^\\\\\"]){1,500})\\\\\"")  // Échappé dans JSON imbriqué
                        )
                        
                        // Extraire tous les textes possibles
                        var bestText = description
                        // Every regex is run over the whole script and every match is considered,
                        // so a single script can add many candidates to foundTexts.
                        for (regex in textRegexes) {
                            val matches = regex.findAll(scriptContent)
                            for (match in matches) {
                                // JSON escapes are turned into plain characters: newlines,
                                // carriage returns and tabs become spaces, and escaped quotes,
                                // backslashes and slashes are restored. Runs of whitespace are
                                // then collapsed into one space.
                                val rawText = match.groupValues[1]
                                    .replace("\\n", " ")
                                    .replace("\\r", " ")
                                    .replace("\\t", " ")
                                    .replace("\\\"", "\"")
                                    .replace("\\\\", "\\")
                                    .replace("\\/", "/")
                                    .trim()
                                
                                // Nettoyer les espaces multiples
                                val cleanText = rawText.replace(Regex("\\s+"), " ")
                                
                                // Filtrer les textes valides
                                if (cleanText.length > 5 &&
                                    !cleanText.contains("TikTok", ignoreCase = true) &&
                                    !cleanText.matches("^https?://.*".toRegex(RegexOption.IGNORE_CASE)) &&
                                    !foundTexts.contains(cleanText)) {
                                    // Only texts longer than 5 characters that do not mention
                                    // TikTok, are not bare URLs and have not been seen before in
                                    // this script get past the check above.
                                    foundTexts.add(cleanText)
                                    
                                    // Prioriser les textes plus longs (probablement la vraie description)
                                    if (cleanText.length > 50) {
                                        // A text longer than 50 characters replaces bestText only
                                        // if it is longer than it. bestText starts as the current
                                        // description, so with an 80-character description a
                                        // 120-character script text replaces it and a 60-character
                                        // one does not.
                                        if (bestText == null || cleanText.length > bestText.length) {
                                            bestText = cleanText
                                        }
                                    } else if (cleanText.length > 10 && title == null) {
                                        // Texts of 11 to 50 characters fill the title only while
                                        // it is still null, so the first such text in regex order
                                        // wins. Texts of 6 to 10 characters are recorded in
                                        // foundTexts but used nowhere else.
                                        title = cleanText
                                    }
                                }
                            }
                        }
                        
                        // This runs for every relevant script. Since bestText starts from
                        // description, a description that is already set is never cleared, only
                        // replaced by a longer text.
                        description = bestText
                        
                        // Méthode 3: Extraire l'auteur (nickname, puis uniqueId, puis authorName)
                        var nicknameFound: String? = null
                        var uniqueIdFound: String? = null
                        var authorNameFound: String? = null
                        // The two escaped patterns match keys inside JSON that is itself embedded
                        // in a string, where quotes appear as \".
                        val authorPatterns = listOf(
                            Regex("\"nickname\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\[^\"]){1,100})\""),
                            Regex("\"uniqueId\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\[^\"]){1,100})\""),
                            Regex("\"authorName\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\[^\"]){1,100})\""),
                            Regex("\\\\\"nickname\\\\\"\\s*:\\s*\\\\\"((?:[^\\\\\"]|\\\\[^\\\\\"]){1,100})\\\\\""),
                            Regex("\\\\\"uniqueId\\\\\"\\s*:\\s*\\\\\"((?:[^\\\\\"]|\\\\[^\\\\\"]){1,100})\\\\\"")
                        )
                        // Each pattern contributes only its first match in the script.
                        for (pattern in authorPatterns) {
                            val match = pattern.find(scriptContent)
                            if (match != null) {
                                val candidate = match.groupValues[1]
                                    .replace("\\n", " ")
                                    .replace("\\r", " ")
                                    .replace("\\t", " ")
                                    .replace("\\\"", "\"")
                                    .replace("\\\\", "\\")
                                    .replace("\\/", "/")
                                    .trim()
                                if (candidate.isNotBlank()) {
                                    when {
                                        // The slot is picked by looking for the key name in the
                                        // regex source. The escaped nickname and uniqueId patterns
                                        // therefore fill the same slots, but only when the
                                        // unescaped pattern found nothing.
                                        pattern.pattern.contains("nickname") && nicknameFound == null -> nicknameFound = candidate
                                        pattern.pattern.contains("uniqueId") && uniqueIdFound == null -> uniqueIdFound = candidate
                                        pattern.pattern.contains("authorName") && authorNameFound == null -> authorNameFound = candidate
                                    }
                                }
                            }
                        }
                        // The preference order is nickname, then uniqueId, then authorName.
                        val authorExtracted = listOf(nicknameFound, uniqueIdFound, authorNameFound)
                            .firstOrNull { !it.isNullOrBlank() }
                        if (authorExtracted != null) {
                            // When sanitizeTikTokAuthor returns null, the previous author is kept.
                            // Any later relevant script with an author match can overwrite this
                            // value again.
                            author = MetadataExtractor.sanitizeTikTokAuthor(authorExtracted) ?: author
                        }
                    
                    // Si on a tout trouvé, sortir de la boucle
                    if (rawImageUrl != null && title != null && description != null) {
                        // The author is not part of this stop condition, so the scan can end
                        // before any author is found.
                        break
                    }
                } catch (e: Exception) {
                    // A failure in one script is logged and the loop goes on with the next script.
                    android.util.Log.w("MetadataExtractor", "Erreur lors de l'extraction TikTok dans script", e)
                }
            }
            
            // Si aucun script TikTok n'a été trouvé, essayer une approche alternative
            if ((rawImageUrl == null || title == null || description == null) && !tiktokScriptUsed) {
                // Chercher dans tous les scripts
                val allScripts = doc.select("script")
                // This pass runs only when no script matched the relevant-data markers above, and
                // it needs scripts of at least 200 characters.
                for (script in allScripts) {
                    val content = script.html()
                    if (content.length < 200) continue
                    
                    // Extraire l'image par n'importe quel moyen
                    if (rawImageUrl == null && content.contains("tiktokcdn")) {
                        // The whole match is taken as the image URL, including the image
                        // extension.
                        val anyUrl = Regex("(https://[^\"]*tiktokcdn[^\"]*\\.(jpg|jpeg|png|webp))", RegexOption.IGNORE_CASE).find(content)
                        if (anyUrl != null) {
                            rawImageUrl = anyUrl.value
                        }
                    }
                    
                    // Extraire n'importe quel texte significatif
                    if (title == null || description == null) {
                        if (content.contains("\"text\"")) {
                            // Only the first "text" value of 10 to 500 characters in each script
                            // is considered.
                            val textMatch = Regex("\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\[^\"]){10,500})\"").find(content)
                            if (textMatch != null) {
                                val text = textMatch.groupValues[1]
                                    .replace("\\n", " ")
                                    .replace("\\r", " ")
                                    .replace("\\t", " ")
                                    .replace("\\\"", "\"")
                                    .replace("\\\\", "\\")
                                    .trim()
                                // Texts longer than 10 characters that do not mention TikTok are
                                // split at 80 characters. For example, a 100-character text
                                // becomes the description if none is set yet, and a 40-character
                                // text becomes the title if none is set yet.
                                if (text.length > 10 && !text.contains("TikTok", ignoreCase = true)) {
                                    if (text.length > 80 && description == null) {
                                        description = text
                                    } else if (text.length <= 80 && title == null) {
                                        title = text
                                    }
                                }
                            }
                        }
                    }
                    
                    if (rawImageUrl != null && title != null && description != null) {
                        break
                    }
                }
            }

            // Chercher dans les données JSON-LD
            if (rawImageUrl == null || title == null) {
                // JSON-LD is read only when the image or the title is missing, but it also fills
                // the description if that is still null.
                val ldJsonScripts = doc.select("script[type=application/ld+json]")
                for (script in ldJsonScripts) {
                    try {
                        val raw = script.html()
                        // The check above ignores case, while the regexes below are case-sensitive
                        // and only match a plain string value. An image given as an object or an
                        // array is not picked up.
                        if (raw.contains("image", ignoreCase = true) || raw.contains("name", ignoreCase = true)) {
                            if (rawImageUrl == null) {
                                val imgMatch = Regex("\"image\"\\s*:\\s*\"([^\"]+)\"").find(raw)
                                // When nothing matches, this assigns null again, so the next
                                // JSON-LD script gets its own chance.
                                rawImageUrl = imgMatch?.groupValues?.get(1)?.takeIf { it.isNotEmpty() }
                            }
                            if (title == null) {
                                val nameMatch = Regex("\"name\"\\s*:\\s*\"([^\"]{1,200})\"").find(raw)
                                if (nameMatch != null) {
                                    val name = nameMatch.groupValues[1]
                                    if (name.isNotEmpty() && !name.contains("TikTok", ignoreCase = true)) {
                                        title = name
                                    }
                                }
                            }
                            if (description == null) {
                                val descMatch = Regex("\"description\"\\s*:\\s*\"([^\"]{1,500})\"").find(raw)
                                if (descMatch != null) {
                                    val desc = descMatch.groupValues[1]
                                    if (desc.isNotEmpty()) {
                                        description = desc
                                    }
                                }
                            }
                            // The loop stops at the first script that yields an image, even if the
                            // title is still null.
                            if (rawImageUrl != null) break
                        }
                    } catch (e: Exception) {
                        android.util.Log.w("MetadataExtractor", "Erreur lors de l'extraction JSON-LD", e)
                    }
                }
            }

            // As a last resort for the image, the whole serialised document is searched for TikTok
            // CDN URLs.
            if (rawImageUrl == null) {
                val htmlContent = doc.html()
                
                // Pattern spécifique pour TikTok : d'abord chercher les URLs de couverture
                val tiktokPatterns = listOf(
                    Regex("https://p[0-9]+-sign-va\\.tiktokcdn\\.com/[^\"\\s<>?&]+"),
                    Regex("https://p[0-9]+-sign\\.tiktokcdn\\.com/[^\"\\s<>?&]+"),
                    Regex("https://p[0-9]+-sign-sg\\.tiktokcdn\\.com/[^\"\\s<>?&]+"),
                    Regex("https://[^\"]*tiktokcdn\\.com/[^\"]*cover[^\"]*\\.(?:jpg|jpeg|png|webp)", RegexOption.IGNORE_CASE),
                    Regex("https://[^\"]*tiktokcdn\\.com/[^\"]*thumbnail[^\"]*\\.(?:jpg|jpeg|png|webp)", RegexOption.IGNORE_CASE),
                    Regex("(https://[^\"]*tiktokcdn[^\"]*\\.(jpg|jpeg|png|webp))", RegexOption.IGNORE_CASE),
                    Regex("(?:src|data-src|data-cover|data-thumbnail)=\"([^\"]*tiktokcdn[^\"]*)\"", RegexOption.IGNORE_CASE)
                )
                
                // mutableSetOf keeps insertion order, so first() below returns the earliest URL
                // that was accepted.
                val allFoundImages = mutableSetOf<String>()
                
                for (pattern in tiktokPatterns) {
                    val matches = pattern.findAll(htmlContent)
                    for (match in matches) {
                        // Patterns with a capture group use group 1 and patterns without one use
                        // the whole match. The last pattern's group 1 drops the src= or data-*
                        // attribute name.
                        val url = if (match.groupValues.size > 1 && match.groupValues[1].isNotEmpty()) {
                            match.groupValues[1]
                        } else {
                            match.value
                        }.trim()
                        
                        // A candidate is accepted only if it is an http URL under 500 characters
                        // that contains "tiktok" and is not a script or javascript URL. Duplicates
                        // are skipped across all patterns.
                        if (url.isNotEmpty() && 
                            url.startsWith("http") &&
                            url.length < 500 &&
                            url.contains("tiktok") &&
                            !url.contains("script") &&
                            !url.contains("javascript") &&
                            !allFoundImages.contains(url)) {
                            
                            allFoundImages.add(url)
                            
                            // URLs that mention cover, thumbnail or sign-va are preferred, and any
                            // of them overwrites an earlier pick. Other URLs are kept only when
                            // nothing has been picked yet.
                            if (url.contains("cover", ignoreCase = true) || 
                                url.contains("thumbnail", ignoreCase = true) ||
                                url.contains("sign-va", ignoreCase = true)) {
                                // This break leaves only the current pattern's match loop. The
                                // check below stops the pattern loop only when the chosen URL
                                // contains "cover", so a later pattern can still replace a
                                // thumbnail or sign-va pick.
                                rawImageUrl = url
                                break
                            } else if (rawImageUrl == null) {
                                rawImageUrl = url
                            }
                        }
                    }
                    if (rawImageUrl != null && rawImageUrl!!.contains("cover", ignoreCase = true)) {
                        break
                    }
                }
                
                // Fallback : prendre n'importe quelle image TikTok
                if (rawImageUrl == null && allFoundImages.isNotEmpty()) {
                    rawImageUrl = allFoundImages.first()
                }
            }

            // Méthode 7: Chercher dans les meta tags spécifiques
            if (rawImageUrl == null) {
                // Prefix selectors also catch image variants such as og:image:width, but only
                // values containing "tiktok" are taken.
                val imageMetaTags = doc.select("meta[property^=og:image], meta[name^=twitter:image]")
                for (metaTag in imageMetaTags) {
                    val content = metaTag.attr("content")
                    if (content.isNotEmpty() && content.contains("tiktok")) {
                        rawImageUrl = content
                        break
                    }
                }
            }

            // Méthode 8: Chercher dans les éléments img
            if (rawImageUrl == null) {
                // src is preferred, and data-src is used when src is empty. The URL must also
                // contain tiktokcdn.
                val imgElements = doc.select("img[src*='tiktok'], img[data-src*='tiktok']")
                for (img in imgElements) {
                    val src = img.attr("src").ifEmpty { img.attr("data-src") }
                    if (src.isNotEmpty() && src.contains("tiktokcdn")) {
                        rawImageUrl = src
                        break
                    }
                }
            }

            // Méthode 8.5: Chercher dans les attributs data-*
            if (rawImageUrl == null) {
                // data-cover is preferred, then data-thumbnail, then data-image, taking whichever
                // is first non-empty on each element.
                val dataElements = doc.select("[data-cover*='tiktok'], [data-thumbnail*='tiktok'], [data-image*='tiktok']")
                for (elem in dataElements) {
                    val url = elem.attr("data-cover").ifEmpty { elem.attr("data-thumbnail") }
                        .ifEmpty { elem.attr("data-image") }
                    if (url.isNotEmpty() && url.contains("tiktok")) {
                        rawImageUrl = url
                        break
                    }
                }
            }
        }

        // X/Twitter stage. The sources are applied in the order page HTML, syndication, unfurl,
        // then oEmbed, and later sources override the author and image.
        if (isXHost) {
            // A blank or generic title is rebuilt from the description before any remote lookup
            // runs.
            if (title.isNullOrBlank() || MetadataExtractor.isGenericXTitle(title)) {
                title = MetadataExtractor.extractXTitleFromDescription(description)
            }

            val htmlContent = doc.html()
            // Group 1 captures the whole twimg URL of a video thumbnail, found anywhere in the
            // serialised page.
            val xThumbPattern = Regex("(https://pbs\\.twimg\\.com/[^\"'\\s<>]*(ext_tw_video_thumb|amplify_video_thumb|video_thumb)[^\"'\\s<>]*)", RegexOption.IGNORE_CASE)
            val xThumbPrimary = xThumbPattern.find(htmlContent)?.groupValues?.getOrNull(1)
            var xImage: String? = xThumbPrimary
            // Without a video thumbnail, the meta image is used unless MetadataExtractor judges it
            // generic.
            if (xImage.isNullOrBlank()) {
                xImage = rawImageUrl
                if (xImage != null && MetadataExtractor.isGenericXImage(xImage)) {
                    xImage = null
                }
            }

            // The title is replaced only if it is blank or generic, and the description only if it
            // is blank. Author and thumbnail are overwritten whenever the response has them.
            val xSyndication = MetadataExtractor.fetchXSyndicationData(canonicalUrl)
            if (xSyndication != null) {
                if (title.isNullOrBlank() || MetadataExtractor.isGenericXTitle(title)) {
                    title = xSyndication.text
                }
                if (description.isNullOrBlank()) {
                    description = xSyndication.text
                }
                if (!xSyndication.author.isNullOrBlank()) {
                    author = xSyndication.author
                }
                if (!xSyndication.thumbnailUrl.isNullOrBlank()) {
                    xImage = xSyndication.thumbnailUrl
                }
            }

            // This applies the same rules as syndication but runs later, so its author and
            // thumbnail win over syndication's.
            val xUnfurl = MetadataExtractor.fetchXUnfurlData(canonicalUrl)
            if (xUnfurl != null) {
                if (title.isNullOrBlank() || MetadataExtractor.isGenericXTitle(title)) {
                    title = xUnfurl.text
                }
                if (description.isNullOrBlank()) {
                    description = xUnfurl.text
                }
                if (!xUnfurl.author.isNullOrBlank()) {
                    author = xUnfurl.author
                }
                if (!xUnfurl.thumbnailUrl.isNullOrBlank()) {
                    xImage = xUnfurl.thumbnailUrl
                }
            }

            // rawImageUrl is overwritten even when xImage is null, which drops a generic meta
            // image from the final result.
            rawImageUrl = xImage

            // Both the final URL and the originally requested URL are passed, so the lookup can
            // use whichever form it accepts.
            val xOEmbed = MetadataExtractor.fetchXOEmbedData(listOf(canonicalUrl, urlString))
            if (xOEmbed != null) {
                val oembedAuthor = xOEmbed.author
                val oembedHandle = xOEmbed.authorHandle
                // The display name and the handle are combined without repeating the handle. For
                // example, author "Alpha" and handle "alpha" give "Alpha @alpha", while author
                // "Alpha @alpha" stays as it is.
                val combinedAuthor = when {
                    !oembedAuthor.isNullOrBlank() && !oembedHandle.isNullOrBlank() -> {
                        val normalizedHandle = if (oembedHandle.startsWith("@")) oembedHandle else "@${oembedHandle}"
                        if (oembedAuthor.contains(normalizedHandle)) oembedAuthor else "$oembedAuthor $normalizedHandle"
                    }
                    !oembedAuthor.isNullOrBlank() -> oembedAuthor
                    !oembedHandle.isNullOrBlank() -> if (oembedHandle.startsWith("@")) oembedHandle else "@${oembedHandle}"
                    else -> null
                }
                if (!combinedAuthor.isNullOrBlank()) {
                    author = combinedAuthor
                }
                if (title.isNullOrBlank() || MetadataExtractor.isGenericXTitle(title)) {
                    title = xOEmbed.text
                }
                if (description.isNullOrBlank()) {
                    description = xOEmbed.text
                }
                if (!xOEmbed.thumbnailUrl.isNullOrBlank()) {
                    // oEmbed runs last, so its thumbnail takes priority over every earlier X
                    // image.
                    rawImageUrl = xOEmbed.thumbnailUrl
                }
            }
        }

        rawImageUrl?.let { url ->
            rawImageUrl = try {
                when {
                    url.startsWith("http://") || url.startsWith("https://") -> url
                    url.startsWith("//") -> "https:$url"
                    url.startsWith("/") -> {
                        val baseUri = URL(canonicalUrl)
                        "${baseUri.protocol}://${baseUri.authority}$url"
                    }
                    else -> {
                        val baseUri = URL(canonicalUrl)
                        URL(baseUri, url).toString()
                    }
                }
            } catch (e: Exception) {
                android.util.Log.w("MetadataExtractor", "Erreur lors de la conversion de l'URL de l'image: $url", e)
                // If resolving throws, the unresolved value is kept.
                url
            }
        }

        var sanitizedImage: String? = null
        if (rawImageUrl != null) {
            // The TikTok flag is passed through so that sanitizeImageUrl can treat TikTok images
            // in its own way.
            sanitizedImage = MetadataExtractor.sanitizeImageUrl(rawImageUrl!!, isTikTok)
        }

        if (isTikTok) {
            // The TikTok oEmbed image is fetched only when no usable http(s) image is left after
            // sanitizing.
            if (!MetadataExtractor.isHttpUrl(sanitizedImage)) {
                val oembedImage = MetadataExtractor.fetchTikTokOEmbedImage(listOf(canonicalUrl, urlString))
                if (oembedImage != null) {
                    sanitizedImage = oembedImage
                }
            }
        }

        // Only TikTok CDN URLs are rewritten through the image proxy, and this includes an image
        // that came from oEmbed.
        if (sanitizedImage != null && isTikTok && sanitizedImage!!.contains("tiktokcdn")) {
            sanitizedImage = MetadataExtractor.buildImageProxyUrl(sanitizedImage!!)
        }

        if (isTikTok) {
            // The oEmbed author, when present, replaces any author found in scripts or meta tags.
            val tiktokOEmbedAuthor = MetadataExtractor.fetchTikTokOEmbedAuthor(listOf(canonicalUrl, urlString))
            if (tiktokOEmbedAuthor != null) {
                author = tiktokOEmbedAuthor
            }
        }

        if (isTikTok) {
            // The generic check runs again because the script and JSON-LD stages may have set a
            // generic title after the first check.
            if (title != null && MetadataExtractor.isGenericTikTokTitle(title)) {
                title = null
            }
        }
        if (isTikTok) {
            if (title.isNullOrBlank() && !description.isNullOrBlank()) {
                // This runs after the generic title is dropped, so a TikTok page with a
                // description always gets some title.
                title = MetadataExtractor.buildTitleFromDescription(description)
            }
        }
        if (isTikTok && author.isNullOrBlank()) {
                // The author is taken from the final URL only when every other source has left it
                // blank.
                author = MetadataExtractor.extractTikTokAuthorFromUrl(canonicalUrl)
        }
        
        // The "TikTok -" filter applies to every host at this point, and blank strings become null
        // for each field.
        val finalTitle = title?.takeIf { it.isNotBlank() && !it.contains("TikTok -", ignoreCase = true) }
        val finalDescription = description?.takeIf { it.isNotBlank() }
        val finalPhotoUrl = sanitizedImage?.takeIf { it.isNotBlank() }
        val finalAuthor = author?.takeIf { it.isNotBlank() }

        // The final URL after redirects is returned, not the requested one.
        return MetadataExtractor.PageMetadata(finalTitle, finalDescription, finalPhotoUrl, canonicalUrl, finalAuthor)
        
    } catch (e: java.net.SocketTimeoutException) {
        // This is reached when connecting or reading takes longer than the 20-second timeout set
        // above.
        android.util.Log.e("MetadataExtractor", "✗ TIMEOUT lors de l'extraction des métadonnées de: $urlString", e)
        null
    } catch (e: org.jsoup.HttpStatusException) {
        // Jsoup throws this for an error status code. Both the code and the requested URL are
        // logged.
        android.util.Log.e("MetadataExtractor", "✗ Erreur HTTP ${e.statusCode} lors de l'extraction de: $urlString", e)
        android.util.Log.e("MetadataExtractor", "URL: ${e.url}")
        null
    } catch (e: Exception) {
        // Every other failure ends here, including a malformed input URL and parse errors, and it
        // is logged with the exception type and message.
        android.util.Log.e("MetadataExtractor", "✗ ERREUR lors de l'extraction des métadonnées de: $urlString", e)
        android.util.Log.e("MetadataExtractor", "Type d'erreur: ${e.javaClass.simpleName}")
        android.util.Log.e("MetadataExtractor", "Message: ${e.message}")
        // The stack trace also goes to standard error, in addition to the Android log.
        e.printStackTrace()
        null
    }
}
