/*
 * Turns a shared item into a markdown note with tags, posts it to a remote note API, and exposes
 * progress, outcome and AI diagnostics as LiveData. processShareData starts a coroutine that finds
 * a URL, fetches page metadata under a time limit, merges it into the ShareData and hands the
 * result to sendContent. sendContent reads the stored config and detects the source. It runs AI
 * title and keyword calls for Google Search and AI summaries for Google Search, TikTok and
 * Instagram. It then builds the body with buildEnrichedContent, appends the formatted tags and
 * sends it. The private helpers clean Instagram captions, guess their language and quality, pull
 * author names from URLs or text, and pick a model per engine. isLoading is set true before the
 * coroutine starts and cleared only inside sendContent.
 */
package com.valridex.share.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.valridex.share.R
import com.valridex.share.data.model.AiEngine
import com.valridex.share.data.model.AppConfig
import com.valridex.share.data.model.ShareData
import com.valridex.share.data.repository.ValridexRepository
import com.valridex.share.data.repository.SecurePreferencesRepository
import com.valridex.share.util.KeywordExtractor
import com.valridex.share.util.LocaleHelper
import com.valridex.share.util.MetadataExtractor
import com.valridex.share.util.TagHelper
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Extends AndroidViewModel so it can reach the Application for string resources, the device locale
 * list and the preferences store.
 */
class ShareViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "ShareViewModel"
    }

    /**
     * The config is read fresh on every send, so settings changed between shares take effect on
     * the next one.
     */
    private val securePrefs = SecurePreferencesRepository(application)
    private val valridexRepository = ValridexRepository()

    /**
     * Success carries the wall-clock time in milliseconds of a completed send; failure carries the
     * send error or a missing-configuration error. It is set with value, which relies on
     * viewModelScope running on the main thread.
     */
    private val _sendResult = MutableLiveData<Result<Long>>()
    val sendResult: LiveData<Result<Long>> = _sendResult

    /**
     * True from the call to processShareData until sendContent returns, including its early return
     * on missing configuration.
     */
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    /**
     * Written with postValue, so several updates posted before the main thread runs can collapse
     * into the last one.
     */
    private val _debugStatus = MutableLiveData<String>()
    val debugStatus: LiveData<String> = _debugStatus

    /**
     * Entry point for one share. Loading is set synchronously, and the rest runs in
     * viewModelScope, so it is cancelled with the ViewModel.
     */
    fun processShareData(shareData: ShareData) {
        _isLoading.value = true

        viewModelScope.launch {
            try {
                // An explicit URL wins; otherwise one is searched for in the raw text, and a
                // missing raw text is searched as an empty string.
                val urlFromData = shareData.url ?: MetadataExtractor.extractUrlFromText(shareData.rawText ?: "")

                // With no usable URL the share goes on unchanged and no metadata fetch is made.
                val enrichedData = if (urlFromData == null || urlFromData.isBlank()) {
                    shareData
                } else {
                    // Appel asynchrone pour récupérer les métadonnées de la page
                    // Avec timeout de 15 secondes pour éviter que l'app se bloque
                    val pageMetadata = try {
                        // The limit is in milliseconds; on expiry the fetch is cancelled and null
                        // is returned instead of an exception.
                        val metadata = withTimeoutOrNull(15000) {
                            MetadataExtractor.extractPageMetadata(urlFromData)
                        }
                        if (metadata == null) {
                            Log.w(TAG, "⚠ Timeout de 15 secondes atteint pour l'extraction des métadonnées")
                        }
                        metadata
                    } catch (e: Exception) {
                        Log.e(TAG, "✗ Erreur lors de l'extraction des métadonnées", e)
                        e.printStackTrace()
                        null
                    }

                    if (pageMetadata == null) {
                        Log.w(TAG, "⚠ Aucune métadonnée extraite de l'URL: $urlFromData (peut être normal pour certaines URLs)")
                    }

                    // For URL, description and image the page value is preferred, and the share
                    // value is only a fallback when the page gave none.
                    shareData.copy(
                        url = pageMetadata?.url ?: urlFromData,
                        // Si l'utilisateur a modifié le titre manuellement (isFromPasteZone est true),
                        // on garde son titre au lieu d'utiliser le titre extrait de la page
                        title = if (shareData.isFromPasteZone) {
                            shareData.title
                        } else {
                            pageMetadata?.title ?: shareData.title
                        },
                        description = pageMetadata?.description ?: shareData.description,
                        imageUrl = pageMetadata?.imageUrl ?: shareData.imageUrl,
                        // Conserver le rawText original
                        rawText = shareData.rawText,
                        // Priorité : auteur fourni par l'app, sinon celui extrait de la page
                        author = shareData.author ?: pageMetadata?.author,
                        isFromPasteZone = shareData.isFromPasteZone  // Conserver l'info sur la provenance
                    )
                }

                sendContent(enrichedData)
            } catch (e: Exception) {
                Log.e(TAG, "✗✗✗ ERREUR lors du traitement des données", e)
                e.printStackTrace()
                // Any failure during enrichment still sends the unmodified share. An exception
                // from sendContent's first statements, which sit outside its own try, also lands
                // here and triggers a second attempt with the original data.
                sendContent(shareData)
            }
        }
    }

    /**
     * Construit et envoie le contenu à l'API Valridex
     */
    private suspend fun sendContent(shareData: ShareData) {
        // Loaded before the try block, so a failure here goes to processShareData's catch rather
        // than to this method's finally.
        val config = securePrefs.loadConfig()

        // Both the server URL and the key are required. Loading is cleared here because the
        // finally below is not reached on this path.
        if (config.valridexUrl.isBlank() || config.apiKey.isBlank()) {
            Log.e(TAG, "Configuration manquante - URL vide ou API Key vide")
            _sendResult.value = Result.failure(Exception(getString(R.string.error_missing_configuration)))
            _isLoading.value = false
            return
        }

        try {
            // Detected from the original URL and raw text; this value drives every later branch.
            val source = TagHelper.detectSource(shareData.url, shareData.rawText)
            // AI runs only when it is enabled, keyed, tied to an engine other than OTHER and given
            // a default model. If any of these is missing, the AI title, the summary and the
            // Google source link below are all skipped.
            val canUseAi = config.aiEnabled &&
                config.aiApiKey.isNotBlank() &&
                config.aiEngine != AiEngine.OTHER &&
                config.aiModel.isNotBlank()

            // TikTok and Instagram always count as video. For other sources a keyword guess
            // decides. Video makes resolveModelForTask prefer the engine's video model.
            val isLikelyVideo = isLikelyGoogleSearchVideo(shareData)
            val isVideoContent = isLikelyVideo ||
                source == TagHelper.ContentSource.TIKTOK ||
                source == TagHelper.ContentSource.INSTAGRAM

            val modelTitle = resolveModelForTask(config, "title", isVideoContent)
            val modelSummary = resolveModelForTask(config, "summary", isVideoContent)
            val modelKeywords = resolveModelForTask(config, "keywords", isVideoContent)

            var updatedShareData = shareData
            // Texte servant de base au résumé IA
            var summaryInput: String? = null
            // Lien source ajouté en fin de note pour Google Search
            var sourceLink: String? = null

            // Logique Google Search : récupérer le contenu de la page
            if (source == TagHelper.ContentSource.GOOGLE_SEARCH && canUseAi) {
                // Page text is fetched only when the share has a URL. A null URL or an empty fetch
                // takes the else branch, which falls back to the raw text.
                val pageContent = shareData.url?.let { MetadataExtractor.extractPageContent(it) }

                if (pageContent != null) {
                    // The page can reveal video the share did not. That changes the image handling
                    // below but not the models, which were already chosen.
                    val usedForVideo = isLikelyVideo || isLikelyGoogleSearchVideoFromContent(pageContent)

                    // A page URL containing search.app is not kept as the source link; the check
                    // after this block then falls back to the shared URL.
                    sourceLink = if (!pageContent.url.contains("search.app", ignoreCase = true)) {
                        pageContent.url
                    } else {
                        null
                    }

                    // For video pages the page image replaces any existing one; otherwise it only
                    // fills a missing image.
                    if (!pageContent.imageUrl.isNullOrBlank()) {
                        if (usedForVideo) {
                            updatedShareData = updatedShareData.copy(imageUrl = pageContent.imageUrl)
                        } else if (updatedShareData.imageUrl.isNullOrBlank()) {
                            updatedShareData = updatedShareData.copy(imageUrl = pageContent.imageUrl)
                        }
                    }
                    if (updatedShareData.description.isNullOrBlank() && !pageContent.description.isNullOrBlank()) {
                        updatedShareData = updatedShareData.copy(description = pageContent.description)
                    }

                    // Page text is the preferred summary input, with the page description as
                    // fallback.
                    summaryInput = pageContent.text ?: pageContent.description

                    // Titre généré par IA depuis le texte extrait de la page
                    val aiTitle = KeywordExtractor.extractTitle(
                        pageContent.description,
                        pageContent.text,
                        config.aiEngine,
                        config.aiApiKey,
                        modelTitle
                    )

                    // A non-blank AI title replaces the current title unless the user entered it
                    // in the paste zone. Failing that, the page title only fills a blank title.
                    if (!aiTitle.isNullOrBlank() && !shareData.isFromPasteZone) {
                        updatedShareData = updatedShareData.copy(title = aiTitle)
                    } else if (updatedShareData.title.isNullOrBlank() &&
                        !pageContent.title.isNullOrBlank() &&
                        !shareData.isFromPasteZone
                    ) {
                        updatedShareData = updatedShareData.copy(title = pageContent.title)
                    }
                } else {
                    // Without page content the summary uses the raw share text, and an AI title is
                    // sought only when no title exists yet.
                    summaryInput = shareData.rawText
                    if (updatedShareData.title.isNullOrBlank()) {
                        val aiTitle = KeywordExtractor.extractTitle(
                            shareData.description,
                            shareData.rawText,
                            config.aiEngine,
                            config.aiApiKey,
                            modelTitle
                        )
                        if (!aiTitle.isNullOrBlank() && !shareData.isFromPasteZone) {
                            updatedShareData = updatedShareData.copy(title = aiTitle)
                        }
                    }
                }
            }

            // Google shares with AI always get a link candidate: the page URL if it was kept, else
            // the shared URL, which may itself be null.
            if (source == TagHelper.ContentSource.GOOGLE_SEARCH && canUseAi) {
                if (sourceLink.isNullOrBlank()) {
                    sourceLink = shareData.url
                }
            }

            // This cleaned copy feeds only the AI summary and the language check.
            // buildEnrichedContent receives updatedShareData and cleans Instagram text itself.
            // Building from shareData loses nothing, because updatedShareData differs from it only
            // on the Google path.
            val cleanedShareData = if (source == TagHelper.ContentSource.INSTAGRAM) {
                val cleanedDescription = shareData.description?.let { cleanInstagramText(it) }
                val cleanedRawText = shareData.rawText?.let { cleanInstagramText(it) }
                shareData.copy(
                    description = cleanedDescription,
                    rawText = cleanedRawText
                )
            } else {
                updatedShareData
            }

            // Texte Instagram le plus long parmi description et texte brut
            val instagramText = if (source == TagHelper.ContentSource.INSTAGRAM) {
                // Example: a 40-character description and a 120-character raw text make the raw
                // text the sample for the language and quality checks.
                listOfNotNull(cleanedShareData.description, cleanedShareData.rawText)
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .maxByOrNull { it.length }
            } else {
                null
            }

            val languageCode = config.languageCode
            // The configured language code is resolved against the device locale list to get the
            // summary's target language.
            val systemLocales = getApplication<Application>().resources.configuration.locales
            val targetLanguage = LocaleHelper.resolveLanguage(languageCode, systemLocales)

            val detectedLanguage = if (source == TagHelper.ContentSource.INSTAGRAM) {
                detectInstagramLanguage(instagramText)
            } else {
                null
            }
            // False whenever detection returns null, so an Instagram caption with no detected
            // language is summarized whenever AI is usable.
            val sameLanguage = detectedLanguage != null && detectedLanguage == targetLanguage
            // Un texte Instagram déjà de bonne qualité et dans la langue cible n'a pas besoin de résumé
            val skipSummary = source == TagHelper.ContentSource.INSTAGRAM &&
                isHighQualityInstagramText(instagramText) &&
                sameLanguage

            // Google Search is summarized only when some input text was found. TikTok and
            // Instagram are summarized even with empty input, as long as AI is usable and no skip
            // applies.
            val shouldSummarize = (
                source == TagHelper.ContentSource.INSTAGRAM ||
                    source == TagHelper.ContentSource.TIKTOK ||
                    (source == TagHelper.ContentSource.GOOGLE_SEARCH && !summaryInput.isNullOrBlank())
                ) && canUseAi && !skipSummary

            // Example: AI usable, caption detected as fr, target en and no skip give true | fr->en
            // | Skip:false.
            val debugBase = "" + canUseAi + " | " + (detectedLanguage ?: "?") + "->" + targetLanguage +
                " | Skip:" + skipSummary

            if (shouldSummarize) {
                _debugStatus.postValue(debugBase + "")
            } else {
                _debugStatus.postValue("$debugBase -> 🛑 STOP")
            }

            var aiErrorMessage: String? = null
            var summary: String? = null

            if (shouldSummarize) {
                // Posted right after the previous status, so observers may only ever see this one.
                _debugStatus.postValue(getApplication<Application>().getString(R.string.debug_summary_generating))

                // Title and description come from the cleaned copy, and the text prefers the
                // Google page text over the cleaned raw text. The callback turns only the statuses
                // wait and failed into messages and ignores any other.
                val summaryResult = KeywordExtractor.extractSummary(
                    cleanedShareData.title,
                    cleanedShareData.description,
                    summaryInput ?: cleanedShareData.rawText,
                    config.aiEngine,
                    config.aiApiKey,
                    modelSummary,
                    targetLanguage
                ) { status ->
                    when (status) {
                        "wait" -> _debugStatus.postValue(getApplication<Application>().getString(R.string.debug_summary_retry_wait))
                        "failed" -> _debugStatus.postValue(getApplication<Application>().getString(R.string.debug_summary_retry_failed))
                    }
                }

                // A successful call with a blank result is still treated as an AI error, so the
                // note gets the debug banner from buildEnrichedContent.
                val error = summaryResult.exceptionOrNull()
                if (error == null) {
                    summary = summaryResult.getOrNull()
                    if (!summary.isNullOrBlank()) {
                        _debugStatus.postValue(
                            getApplication<Application>().getString(R.string.debug_summary_ok, summary.length)
                        )
                    } else {
                        _debugStatus.postValue(getApplication<Application>().getString(R.string.debug_summary_empty))
                        aiErrorMessage = "Résumé IA vide malgré succès API"
                    }
                } else {
                    // Only the first 50 characters reach the status line, while the full message
                    // goes into the note banner.
                    val message = error.message ?: "Erreur inconnue"
                    _debugStatus.postValue(
                        getApplication<Application>().getString(R.string.debug_summary_error, message.take(50))
                    )
                    aiErrorMessage = "Erreur IA: $message"
                    summary = null
                }
            }

            // Résumé limité à 5 lignes non vides
            val formattedSummary = summary?.let { text ->
                text.lines()
                    .filter { it.isNotBlank() }
                    .take(5)
                    .joinToString("\n")
                    .trim()
            }

            // When true, buildEnrichedContent leaves out the description and raw text of the
            // Google share and always appends the source link.
            val aiOnlyForGoogle = source == TagHelper.ContentSource.GOOGLE_SEARCH && canUseAi

            val content = buildEnrichedContent(
                updatedShareData,
                summary = formattedSummary,
                googleResultLink = sourceLink,
                source = source,
                replaceTextWithGoogleSummary = aiOnlyForGoogle,
                aiErrorMessage = aiErrorMessage
            )

            // 1. Tags automatiques (basés sur l'URL/Contexte)
            val systemTags = TagHelper.generateSystemTags(shareData.url, shareData.rawText)
            // Filled only on the Google path; for every other source it stays empty.
            val aiTags = mutableListOf<String>()

            // 2. Générer les tags via IA (SI activé et SI Google Search)
            if (source == TagHelper.ContentSource.GOOGLE_SEARCH) {
                // This gate checks only aiEnabled and the key. The engine and model conditions of
                // canUseAi are not applied to keyword extraction.
                if (config.aiEnabled) {
                    if (config.aiApiKey.isNotBlank()) {
                        val keywordTitle = if (source == TagHelper.ContentSource.GOOGLE_SEARCH) {
                            updatedShareData.title
                        } else {
                            shareData.title
                        }
                        val keywordDescription = if (source == TagHelper.ContentSource.GOOGLE_SEARCH) {
                            updatedShareData.description
                        } else {
                            shareData.description
                        }
                        // Uses the title that may have been rewritten by AI and the description
                        // that may have been filled from the page.
                        val keywords = KeywordExtractor.extractKeywords(
                            keywordTitle,
                            keywordDescription,
                            config.aiEngine,
                            config.aiApiKey,
                            modelKeywords
                        )

                        if (keywords != null && keywords.isNotEmpty()) {
                            aiTags.addAll(keywords)
                        } else {
                            Log.w(TAG, "⚠ Aucun mot-clé extrait via IA (réponse nulle ou vide)")
                        }
                    } else {
                        Log.w(TAG, "⚠ Clé API IA vide, impossible d'extraire les mots-clés")
                    }
                }
            }

            // 3. Complément : mots-clés basés sur le titre
            val candidateTags = aiTags + fallbackKeywordsFromTitle(updatedShareData.title, 3)
            // Example: AI tags kotlin and android, and the title How to build Android apps, give
            // the fallback words build, android and apps. After distinct, the first three are
            // kotlin, android and build. For other sources aiTags is empty, so no title words are
            // added.
            val selectedTags = if (source == TagHelper.ContentSource.GOOGLE_SEARCH) {
                candidateTags.distinct().take(3)
            } else {
                aiTags
            }

            // 4. Nettoyage final
            val allTags = (systemTags + selectedTags).distinct()
            val formattedTags = allTags.map { TagHelper.formatTag(it) }

            // Ajout des tags dans le texte (Obligatoire pour Valridex)
            // Une ligne vide entre contenu et tags
            val finalContent = content.trim() + "\n\n" + formattedTags.joinToString(" ")

            // The tags go both into the body text and as a separate list.
            val result = valridexRepository.sendNote(config.valridexUrl, config.apiKey, finalContent, allTags)

            if (result.isSuccess) {
                // A timestamp rather than Unit makes each success a new value for observers.
                _sendResult.value = Result.success(System.currentTimeMillis())
            }

            result.onFailure {
                Log.e(TAG, "✗ Erreur lors de l'envoi: ${it.message}", it)
                _sendResult.value = Result.failure(it)
            }
        } catch (e: Exception) {
            Log.e(TAG, "✗ Erreur inattendue", e)
            // Any unexpected error is reported as a failure; the finally clears loading on every
            // path that reaches the try.
            _sendResult.value = Result.failure(e)
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Assembles markdown in a fixed order: the optional debug banner, heading, description, image,
     * raw text, AI summary and finally the Google link, with blank lines between the blocks.
     */
    private suspend fun buildEnrichedContent(
        shareData: ShareData,
        summary: String? = null,
        googleResultLink: String? = null,
        source: TagHelper.ContentSource? = null,
        replaceTextWithGoogleSummary: Boolean = false,
        aiErrorMessage: String? = null
    ): String {
        val builder = StringBuilder()

        // DEBUG: Afficher l'erreur IA si présente
        if (aiErrorMessage != null) {
            // Placed at the very top so that a failed or empty summary shows in the saved note.
            builder.append("\u26A0\uFE0F [DEBUG] Échec Résumé IA : $aiErrorMessage\n\n--- Contenu Original ---\n\n")
        }

        // The platform is detected here from URL substrings, separately from TagHelper's source
        // detection.
        val isTikTok = shareData.url?.contains("tiktok.com", ignoreCase = true) == true
        val isTwitter = shareData.url?.let { url ->
            url.contains("twitter.com", ignoreCase = true) || url.contains("x.com", ignoreCase = true)
        } == true
        val isInstagram = shareData.url?.let { url ->
            url.contains("instagram.com", ignoreCase = true) || url.contains("instagr.am", ignoreCase = true)
        } == true
        // Instagram tries, in order, the share's author, a handle from the URL, then a "name on
        // Instagram" prefix in the title and finally in the raw text. X uses only the share's
        // author.
        val authorName = when {
            isTikTok -> shareData.author ?: extractTikTokAuthorFallback(shareData.url)
            isTwitter -> shareData.author
            isInstagram -> shareData.author
                ?: extractInstagramAuthorFallback(shareData.url)
                ?: extractInstagramAuthorFromText(shareData.title)
                ?: extractInstagramAuthorFromText(shareData.rawText)
            else -> null
        }
        // Social posts with a known author get a localized title built from the author, which
        // replaces any title that came with the share.
        val titleValue = if ((isTikTok || isTwitter || isInstagram) && !authorName.isNullOrBlank()) {
            when {
                isTwitter -> getString(R.string.x_title_with_author, authorName)
                isInstagram -> getString(R.string.instagram_title_with_author, authorName)
                else -> getString(R.string.tiktok_title_with_author, authorName)
            }
        } else {
            shareData.title
        }
        // A blank or null title produces no heading.
        titleValue?.takeIf { it.isNotBlank() }?.let { title ->
            builder.append("# $title\n\n")
        }

        // Description
        if (!replaceTextWithGoogleSummary || source != TagHelper.ContentSource.GOOGLE_SEARCH) {
            shareData.description?.let { desc ->
                if (desc.isNotBlank()) {
                    val cleanedDesc = if (isInstagram) cleanInstagramText(desc) else desc
                    if (cleanedDesc.isNotBlank()) {
                        builder.append("$cleanedDesc\n\n")
                    }
                }
            }
        }

        // Image : rendu markdown
        val imageUrl = shareData.imageUrl?.takeIf { it.isNotBlank() && (it.startsWith("http://") || it.startsWith("https://")) }
        if (imageUrl != null) {
            // Removes a trailing quote or full stop left by the Instagram description, so the
            // image does not follow stray punctuation.
            if (isInstagram) {
                removeTrailingPunctuationBeforeImage(builder)
            }
            builder.append("![Image]($imageUrl)\n\n")
        }

        // Texte brut (Original)
        if (!replaceTextWithGoogleSummary || source != TagHelper.ContentSource.GOOGLE_SEARCH) {
            shareData.rawText?.trim()?.let { text ->
                if (text.isNotBlank()) {
                    // Éviter la duplication du titre s'il commence par le titre généré
                    var cleanText = if (titleValue != null && text.startsWith(titleValue, ignoreCase = true)) {
                        // Example: the title Best pasta and the raw text Best pasta - recipe here
                        // give recipe here. The prefix test ignores case, and spaces, dashes,
                        // colons and bars after it are trimmed.
                        text.drop(titleValue.length).trimStart(' ', '\n', '\r', '\t', '-', ':', '|', '\u2013', '\u2014')
                    } else {
                        text
                    }

                    if (isInstagram) {
                        cleanText = cleanInstagramText(cleanText)
                    }

                    if (cleanText.isNotBlank()) {
                        builder.append(cleanText)
                    }
                }
            }
        }

        // Résumé IA AJOUTÉ À LA FIN (Sur une nouvelle ligne propre)
        if (summary != null && !summary.isNullOrBlank()) {
             // The summary always ends the body text and is preceded by a blank line.
             builder.append("\n\n")
             builder.append(summary)
        }

        // Lien Google Search à la toute fin (Après le résumé)
        if (source == TagHelper.ContentSource.GOOGLE_SEARCH) {
            if (!googleResultLink.isNullOrBlank()) {
                // A missing raw text counts as empty, so the link is then appended whenever it is
                // present.
                val rawTextValue = shareData.rawText ?: ""
                val hasLinkInText = rawTextValue.contains(googleResultLink, ignoreCase = true)

                // Afficher le lien si (résumé IA activé) OU (lien absent du texte)
                if (replaceTextWithGoogleSummary || !hasLinkInText) {
                    builder.append("\n\n")
                    builder.append(googleResultLink)
                }
            }
        }

        return builder.toString()
    }

    /**
     * Spreads the varargs into the Application's format-aware getString.
     */
    private fun getString(resId: Int, vararg args: Any): String {
        return getApplication<Application>().getString(resId, *args)
    }

    private fun extractTikTokAuthorFallback(url: String?): String? {
        if (url == null) return null
        val match = Regex("tiktok\\.com/@([^/?#]+)", RegexOption.IGNORE_CASE).find(url)
        return match?.groupValues?.get(1)
    }

    private fun extractInstagramAuthorFallback(url: String?): String? {
        if (url.isNullOrBlank()) return null
        // At least two handle characters must follow instagram.com/. So instagram.com/reel/abc
        // captures reel, which the blocked set rejects, while instagram.com/some.user yields
        // some.user.
        val match = Regex(
            "instagram\\.com/([A-Za-z0-9._]{2,})",
            RegexOption.IGNORE_CASE
        ).find(url)
        val handle = match?.groupValues?.getOrNull(1)?.trim()
        if (handle.isNullOrBlank()) return null

        val blocked = setOf("p", "reel", "tv", "stories", "explore")
        return if (handle.lowercase() in blocked) null else handle
    }

    private fun extractInstagramAuthorFromText(text: String?): String? {
        if (text.isNullOrBlank()) return null
        // Matches only at the very start of the text, in French or English, with an optional
        // colon. The greedy group takes the longest first-line prefix of up to 80 characters
        // before the marker. Example: Chef Demo on Instagram: "Pasta" gives Chef Demo.
        val patterns = listOf(
            Regex(
                "^\\s*([^\\n]{2,80})\\s+sur\\s+Instagram\\s*:?",
                RegexOption.IGNORE_CASE
            ),
            Regex(
                "^\\s*([^\\n]{2,80})\\s+on\\s+Instagram\\s*:?",
                RegexOption.IGNORE_CASE
            )
        )
        for (pattern in patterns) {
            val match = pattern.find(text)
            // Trailing dots, colons and quotes are removed, and inner runs of whitespace collapse
            // to single spaces.
            val candidate = match?.groupValues?.getOrNull(1)
                ?.trim()
                ?.trimEnd('.', ':', '"', '\'')
                ?.replace(Regex("\\s+"), " ")
            if (!candidate.isNullOrBlank()) {
                return candidate
            }
        }
        return null
    }

    private fun stripInstagramStatsLine(text: String): String {
        val lines = text.lines().mapNotNull { line ->
            val trimmed = line.trim()
            // A line counts as stats when it holds both the words likes and comments. It is cut to
            // start at its first double quote, or dropped if it has none; other lines are kept as
            // they are. Example: 12 likes, 3 comments - user: "Nice" becomes "Nice".
            val isStatsLine = Regex("\\blikes\\b", RegexOption.IGNORE_CASE)
                .containsMatchIn(trimmed) &&
                Regex("\\bcomments\\b", RegexOption.IGNORE_CASE)
                    .containsMatchIn(trimmed)
            when {
                isStatsLine -> {
                    val quoteIndex = trimmed.indexOf('\"')
                    if (quoteIndex >= 0) trimmed.substring(quoteIndex) else null
                }
                else -> line
            }
        }
        return lines.joinToString("\n").trim()
    }

    private fun stripLeadingQuote(text: String): String {
        val trimmed = text.trimStart()
        // Only one leading double quote is removed; text without one comes back with its original
        // leading whitespace.
        return if (trimmed.startsWith("\"")) {
            trimmed.drop(1).trimStart()
        } else {
            text
        }
    }

    /**
     * Walks back over trailing whitespace, then deletes each double quote or full stop, skipping
     * whitespace between them. The whitespace after the deleted marks stays, so Hi." followed by
     * two newlines becomes Hi followed by two newlines.
     */
    private fun removeTrailingPunctuationBeforeImage(builder: StringBuilder) {
        var index = builder.length - 1
        while (index >= 0 && builder[index].isWhitespace()) {
            index--
        }
        while (index >= 0 && (builder[index] == '"' || builder[index] == '.')) {
            builder.deleteCharAt(index)
            index--
            while (index >= 0 && builder[index].isWhitespace()) {
                index--
            }
        }
    }

    /**
     * Stats lines are stripped first so that the caption's opening quote sits at the front, where
     * stripLeadingQuote can remove it.
     */
    private fun cleanInstagramText(text: String): String {
        val noStats = stripInstagramStatsLine(text)
        val noLeadingQuote = stripLeadingQuote(noStats)
        return noLeadingQuote
            // The caption's closing quote and the full stop after it go; its own final mark stays.
            .replace(Regex("([.!?]?)\"\\.?\\s*$"), "$1")
            .trim()
    }

    /**
     * Script checks come before word scoring, and Hangul is tested before kana before kanji. So
     * text mixing kana and kanji returns ja, and kanji alone returns zh.
     */
    private fun detectInstagramLanguage(text: String?): String? {
        if (text.isNullOrBlank()) return null
        // The header, links, hashtags and mentions are removed so that names and tags do not count
        // as words.
        val content = stripInstagramHeader(text)
            .replace(Regex("https?://\\S+"), " ")
            .replace(Regex("[#@]\\S+"), " ")

        var hasHangul = false
        var hasKana = false
        var hasKanji = false
        for (i in content.indices) {
            val ch = content[i].code
            if (ch in 0x3040..0x309F || ch in 0x30A0..0x30FF) hasKana = true
            if (ch in 0xAC00..0xD7AF) hasHangul = true
            if (ch in 0x4E00..0x9FFF) hasKanji = true
        }
        if (hasHangul) return "ko"
        if (hasKana) return "ja"
        if (hasKanji) return "zh"

        val words = Regex("\\p{L}+")
            .findAll(content.lowercase())
            .map { it.value }
            .toList()
        // Fewer than three letter-only words gives no answer.
        if (words.size < 3) return null

        // mutableMapOf keeps insertion order and sortedByDescending is stable, so tied scores stay
        // in the order en, fr, es, de, pt.
        val scores = mutableMapOf(
            "en" to 0,
            "fr" to 0,
            "es" to 0,
            "de" to 0,
            "pt" to 0
        )

        val enWords = setOf(
            "the", "and", "is", "to", "of", "for", "with", "was", "be", "that",
            "this", "you", "your", "we", "our", "from", "have", "are"
        )
        val frWords = setOf(
            "le", "la", "les", "des", "est", "et", "une", "un", "pour", "dans",
            "que", "qui", "avec", "sur", "pas", "du", "au", "nous", "vous", "ce", "cette", "sont"
        )
        val esWords = setOf(
            "el", "los", "las", "y", "una", "por", "para", "con", "del",
            "se", "lo", "como", "pero", "muy", "esta", "este", "más"
        )
        val deWords = setOf(
            "der", "die", "das", "und", "ist", "nicht", "ein", "eine", "mit", "für",
            "auf", "den", "dem", "zu", "von", "sich", "auch", "ich", "wir", "sie", "aber", "oder", "wie", "bei"
        )
        val ptWords = setOf(
            "os", "um", "uma", "não", "em", "do", "da", "dos", "das", "isso",
            "mas", "você", "muito", "está", "são", "também", "ao", "pelo", "pela"
        )

        // Each list is counted separately, so a word in two lists, such as das, scores for both de
        // and pt.
        fun addScore(lang: String, list: Set<String>) {
            val hits = words.count { it in list }
            scores[lang] = (scores[lang] ?: 0) + hits
        }

        addScore("en", enWords)
        addScore("fr", frWords)
        addScore("es", esWords)
        addScore("de", deWords)
        addScore("pt", ptWords)

        // These letters add a bonus once, however often they appear.
        if (content.indexOf('ß') >= 0) {
            scores["de"] = (scores["de"] ?: 0) + 2
        }
        if (content.indexOf('ñ') >= 0 || content.indexOf('¿') >= 0 || content.indexOf('¡') >= 0) {
            scores["es"] = (scores["es"] ?: 0) + 2
        }
        if (content.indexOf('ç') >= 0 || content.indexOf('œ') >= 0) {
            scores["fr"] = (scores["fr"] ?: 0) + 1
        }

        val sorted = scores.entries.sortedByDescending { it.value }
        val top = sorted.firstOrNull() ?: return null
        val second = sorted.getOrNull(1)
        val secondScore = second?.value ?: 0

        // Example: en 3 and fr 1 return en; en 2 and fr 2 return null; en 4 and fr 4 return en by
        // the tie order; a top score of 1 always returns null.
        if (top.value < 2) return null
        if (top.value == secondScore && top.value < 4) return null

        return top.key
    }

    /**
     * Judges whether a caption is substantial enough to stand without a summary.
     */
    private fun isHighQualityInstagramText(text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        val cleaned = stripInstagramHeader(text)
            .trim()
            .replace(Regex("https?://\\S+"), " ")
            .trim()
        if (cleaned.isBlank()) return false

        val hashtagCount = Regex("#\\w+").findAll(cleaned).count()
        val withoutHashtags = cleaned.replace(Regex("#\\w+"), " ")
        val withoutMentions = withoutHashtags.replace(Regex("@[\\w.]+"), " ").trim()
        if (withoutMentions.isBlank()) return false

        // Splits on single spaces, so the empty pieces left by runs of spaces fall under the
        // two-character minimum. Passing this check also keeps the ratio's denominator above zero.
        val words = withoutMentions.split(" ").count { it.length >= 2 }
        if (words == 0) return false

        val charCount = withoutMentions.length
        val hasSentenceEnding = Regex("[.!?…]").containsMatchIn(withoutMentions)
        // Example: Sunny day at the beach #sun #sea has 5 words, 2 hashtags and a ratio of 2/7,
        // and its 22 characters pass the four-word, 20-character rule. Four hashtags and two words
        // give 4/6 and fail.
        val hashtagRatio = hashtagCount.toDouble() / (hashtagCount + words).toDouble()
        if (hashtagRatio > 0.6) return false
        return words >= 8 || (words >= 4 && charCount >= 20) || (words >= 3 && charCount >= 30 && hasSentenceEnding)
    }

    /**
     * Unlike extractInstagramAuthorFromText, this requires a colon, and it returns the text after
     * the header rather than the name.
     */
    private fun stripInstagramHeader(text: String): String {
        val patterns = listOf(
            Regex("^\\s*[^\\n]{2,80}\\s+sur\\s+Instagram\\s*:\\s*", RegexOption.IGNORE_CASE),
            Regex("^\\s*[^\\n]{2,80}\\s+on\\s+Instagram\\s*:\\s*", RegexOption.IGNORE_CASE)
        )
        for (pattern in patterns) {
            val match = pattern.find(text)
            if (match != null && match.range.first == 0) {
                return text.substring(match.range.last + 1)
            }
        }
        return text
    }

    private fun isLikelyGoogleSearchVideo(shareData: ShareData): Boolean {
        val text = listOfNotNull(shareData.title, shareData.description, shareData.rawText, shareData.url)
            .joinToString(" ")
            .lowercase()
        // These are substring checks, so any word containing video or shorts counts, as do YouTube
        // links.
        return text.contains("video") || text.contains("vidéo") || text.contains("youtube") || text.contains("youtu.be") || text.contains("shorts")
    }

    /**
     * Applies the test of isLikelyGoogleSearchVideo to the fetched page's fields.
     */
    private fun isLikelyGoogleSearchVideoFromContent(page: MetadataExtractor.PageContent): Boolean {
        val text = listOfNotNull(page.title, page.description, page.text, page.url)
            .joinToString(" ")
            .lowercase()
        return text.contains("video") || text.contains("vidéo") || text.contains("youtube") || text.contains("youtu.be") || text.contains("shorts")
    }

    private fun isMinimalGoogleSearch(shareData: ShareData): Boolean {
        if (!shareData.description.isNullOrBlank()) return false
        if (!shareData.imageUrl.isNullOrBlank()) return false
        val raw = shareData.rawText?.trim().orEmpty()
        if (raw.isBlank()) return true
        val title = shareData.title?.trim().orEmpty()
        val rawWithoutUrl = raw.replace(Regex("https?://\\S+"), "").trim()
        val rawWithoutTitle = if (title.isNotBlank()) rawWithoutUrl.replace(title, "", ignoreCase = true).trim() else rawWithoutUrl
        return rawWithoutTitle.isBlank()
    }

    private fun fallbackKeywordsFromTitle(title: String?, max: Int): List<String> {
        if (title.isNullOrBlank() || max <= 0) return emptyList()
        val stopWords = setOf(
            "les", "des", "une", "pour", "dans", "avec", "sur", "par", "est", "sont", "qui",
            "que", "pas", "plus", "mais", "comment", "aux", "ces", "son", "ses", "leur", "cette", "the", "and", "for",
            "with", "from", "this", "that", "your", "you", "are", "how", "what", "why", "when"
        )
        // Punctuation becomes spaces before splitting. Kept words must be longer than two
        // characters and outside the French and English stop list, and they are deduplicated in
        // title order.
        val cleaned = title.lowercase()
            .replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
        return cleaned.split(Regex("\\s+"))
            .map { it.trim() }
            .filter { it.length > 2 && it !in stopWords }
            .distinct()
            .take(max)
    }

    /**
     * Returns the current engine's video model when isVideo is set and that entry is non-blank.
     * Otherwise it returns the default aiModel, including for engines with no video entry.
     */
    private fun resolveModelForTask(config: AppConfig, task: String, isVideo: Boolean): String {
        if (isVideo) {
            val videoModel = when (config.aiEngine) {
                AiEngine.GEMINI -> config.geminiModelVideo
                AiEngine.OPENAI -> config.openAiModelVideo
                AiEngine.GROQ -> config.groqModelVideo
                AiEngine.OPENROUTER -> config.openRouterModelVideo
                else -> ""
            }
            if (videoModel.isNotBlank()) return videoModel
        }

        return config.aiModel
    }

    // Journalisation de debug désactivée
    private fun debugLog(message: () -> String) {}
}
