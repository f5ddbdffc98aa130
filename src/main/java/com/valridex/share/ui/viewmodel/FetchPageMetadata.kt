/*
 * Runs the metadata extraction for a URL on the IO dispatcher, so suspending callers don't block
 * their own thread.
 */
package com.valridex.share.ui.viewmodel

import com.valridex.share.util.MetadataExtractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchPageMetadata(url: String): MetadataExtractor.PageMetadata = withContext(Dispatchers.IO) {
    MetadataExtractor.extractMetadata(url)
}
