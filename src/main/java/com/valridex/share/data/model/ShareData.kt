package com.valridex.share.data.model

/**
 * What was shared or typed, before and after page metadata is added. isFromPasteZone marks a note
 * typed on the main screen, whose fixed title is kept.
 */
data class ShareData(
    val url: String? = null,
    val title: String? = null,
    val description: String? = null,
    val imageUrl: String? = null,
    val rawText: String? = null,
    val author: String? = null,
    val isFromPasteZone: Boolean = false
)
