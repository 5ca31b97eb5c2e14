package com.bravorix.youtubenomad

/** A saved download: its display name plus the destination URI, if any. */
data class SavedFile(val name: String, val uri: String?)
