/*
 * Chooses the app language from a user preference or the system locales, limited to the eight
 * supported codes, and applies it through AppCompat.
 */
package com.valridex.share.util

import android.content.Context
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

object LocaleHelper {
    internal val supportedLanguages = listOf("en", "fr", "de", "es", "it", "zh", "ja", "ko")

    fun applyLanguage(context: Context, preferredLanguage: String): String {
        val systemLocales = context.resources.configuration.locales
        val resolved = resolveLanguage(preferredLanguage, systemLocales)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(resolved))
        return resolved
    }

    /**
     * The order is the preference's language subtag, then each system locale in priority order,
     * then "en". For example, "fr-CA" gives "fr", and a blank or "pt" preference with system
     * locales pt then de gives "de".
     */
    fun resolveLanguage(preferredLanguage: String, systemLocales: LocaleList): String {
        val normalized = normalizeLanguage(preferredLanguage)
        if (!normalized.isNullOrBlank() && normalized in supportedLanguages) {
            return normalized
        }

        for (i in 0 until systemLocales.size()) {
            val lang = systemLocales.get(i).language
            if (lang in supportedLanguages) {
                return lang
            }
        }

        return "en"
    }

    private fun normalizeLanguage(language: String): String? {
        if (language.isBlank()) return null
        // An unparsable tag yields an empty language, which is turned into null so the call falls
        // through to the system locales.
        val locale = Locale.forLanguageTag(language)
        return locale.language.ifBlank { null }
    }

    fun isSupported(language: String): Boolean {
        return language in supportedLanguages
    }
}
