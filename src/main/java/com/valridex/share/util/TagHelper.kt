package com.valridex.share.util

import java.util.Calendar

/**
 * Utilitaire pour générer et formater les hastags pour Blinkö
 */
object TagHelper {

    /**
     * Enum représentant les sources de contenu
     */
    enum class ContentSource {
        GOOGLE_SEARCH,
        INSTAGRAM,
        TIKTOK,
        X,
        OTHER
    }

    /**
     * Détecte la source du contenu à partir de l'URL ou du texte brut
     * @param url L'URL partagée (peut être null)
     * @param rawText Le texte brut partagé (peut être null)
     * @return La source détectée
     */
    fun detectSource(url: String?, rawText: String?): ContentSource {
        // A null argument becomes empty, so both null gives " " and OTHER.
        val combined = ((url ?: "") + " " + (rawText ?: "")).lowercase()

        // The first match wins. E.g. a search.app link whose text mentions tiktok.com is
        // GOOGLE_SEARCH.
        return when {
            combined.contains("search.app", ignoreCase = true) -> ContentSource.GOOGLE_SEARCH
            combined.contains("tiktok.com", ignoreCase = true) ||
            combined.contains("vm.tiktok.com", ignoreCase = true) -> ContentSource.TIKTOK
            combined.contains("instagram.com", ignoreCase = true) ||
            combined.contains("instagr.am", ignoreCase = true) -> ContentSource.INSTAGRAM
            combined.contains("x.com", ignoreCase = true) ||
            combined.contains("twitter.com", ignoreCase = true) -> ContentSource.X
            else -> ContentSource.OTHER
        }
    }

    /**
     * Génère les tags système à partir de l'URL et du texte brut
     * @param url L'URL partagée (peut être null)
     * @param rawText Le texte brut partagé (peut être null)
     * @return Liste des tags système générés
     */
    fun generateSystemTags(url: String? = null, rawText: String? = null): List<String> {
        // The year comes from the device clock and default time zone at call time.
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val source = detectSource(url, rawText)
        
        // Détermine le tag de plateforme selon la source détectée
        val sourceTag = when (source) {
            ContentSource.GOOGLE_SEARCH -> "GoogleSearch"
            ContentSource.INSTAGRAM -> "Instagram"
            ContentSource.TIKTOK -> "TikTok"
            ContentSource.X -> "X"
            // Any unrecognized source is tagged "Telephone".
            ContentSource.OTHER -> "Telephone"
        }
        
        // This always returns two tags without "#": the platform tag, then the four-digit year.
        return listOf(sourceTag, currentYear.toString())
    }

    /**
     * Formate une liste de tags en ajoutant le préfixe # si nécessaire
     * @param tags Liste de tags à formater
     * @return Liste de tags formatés avec #
     */
    fun formatTags(tags: List<String>): List<String> {
        // Tags are not trimmed or deduplicated, so an empty tag becomes "#".
        return tags.map { tag ->
            if (tag.startsWith("#")) tag else "#$tag"
        }
    }

    /**
     * Formate un seul tag en ajoutant le préfixe # et en nettoyant la ponctuation
     * @param tag Le tag à formater
     * @return Le tag formaté avec #
     */
    fun formatTag(tag: String): String {
        var formattedTag = tag.trim()
        
        // Remplace la ponctuation en fin de tag
        formattedTag = formattedTag.replace(Regex("""([^\s])([.?!])$"""), "$1 $2")
        
        // Ajoute le # si nécessaire
        return if (formattedTag.startsWith("#")) {
            formattedTag
        } else {
            "#$formattedTag"
        }
    }
}
