/*
 * Exposes page-metadata extraction as a suspend call that runs on the IO dispatcher.
 */
package com.valridex.share.util

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

object LinkPreviewService {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Les métadonnées complètes de la page (voir extractMetadataPage), ou null.
     */
    suspend fun getMetadataFromApi(url: String): MetadataExtractor.PageMetadata? = withContext(Dispatchers.IO) {
        // The result of extractMetadataPage, null included, is returned unchanged; only the thread
        // changes.
        extractMetadataPage(url)
    }
}
