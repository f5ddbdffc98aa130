package com.valridex.share.data.model

/**
 * Body of the note upsert call. type 0 is a plain note; the connection test's note is archived.
 */
data class ValridexNoteUpsertRequest(
    val content: String,
    val type: Int,
    val isArchived: Boolean
)
