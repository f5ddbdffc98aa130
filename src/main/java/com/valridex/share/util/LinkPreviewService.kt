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
     * Aucune source de métadonnées n'est interrogée : retourne toujours null.
     */
    suspend fun getMetadataFromApi(url: String): MetadataExtractor.PageMetadata? = withContext(Dispatchers.IO) {
        // Always null, computed on the IO dispatcher, so callers must treat a missing result as
        // the normal case.
        null
    }
}
