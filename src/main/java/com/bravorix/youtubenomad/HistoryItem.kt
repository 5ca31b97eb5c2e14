package com.bravorix.youtubenomad

/** A completed (or failed) download. [uri] is the saved-file URI string, if any. */
data class HistoryItem(
    val title: String,
    val quality: String,
    val time: Long,
    val success: Boolean,
    val uri: String? = null,
)
