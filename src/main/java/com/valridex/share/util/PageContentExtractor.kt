/*
 * Fetches a page's content directly or, failing that, through Jina, and returns null if both fail
 * or anything throws. For Google search.app share links, it tries to replace that result with the
 * linked external page.
 */
package com.valridex.share.util

import android.util.Log
import java.net.URL

/**
 * Extrait le contenu d'une page web à partir d'une URL
 */
 fun extractPageContent(urlString: String): MetadataExtractor.PageContent? {
    return try {
        val url = URL(urlString)
        val response = MetadataExtractor.fetchPageContent(url.toString())
            ?: MetadataExtractor.fetchPageContentViaJina(url.toString())
            ?: return null
        
        // Redirections Google Search : suivre le lien externe, sinon passer par Jina
        if (response.url.contains("search.app", ignoreCase = true)) {
            // Sources are tried in order: the URL itself, the extracted text, the raw HTML, then
            // Jina; the first non-null link wins.
            val externalUrl = MetadataExtractor.extractFirstExternalLink(response.url)
                ?: MetadataExtractor.extractExternalUrlFromText(response.text)
                ?: MetadataExtractor.extractExternalUrlFromHtml(response.html)
                ?: MetadataExtractor.extractExternalUrlFromJina(response.url)
            
            if (externalUrl != null) {
                // If the external page cannot be fetched either way, control falls through and the
                // original search.app response is returned.
                val externalResponse = MetadataExtractor.fetchPageContent(externalUrl)
                    ?: MetadataExtractor.fetchPageContentViaJina(externalUrl)
                if (externalResponse != null) {
                    return externalResponse
                }
            } else {
                //utiliser Jina en fallback
                val jinaResponse = MetadataExtractor.fetchPageContentViaJina(response.url)
                if (jinaResponse != null) {
                    return jinaResponse
                }
            }
        }
        
        response
    } catch (e: Exception) {
        // A malformed URL also ends here, because the URL constructor throws.
        Log.e("MetadataExtractor", "✗ Erreur lors de l'extraction du contenu de page: $urlString", e)
        null
    }
}
