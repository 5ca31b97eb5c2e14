package com.bravorix.youtubenomad

/** Classifies YouTube URLs. */
object YtUrls {
    /** True for a playlist URL or a `watch?…&list=` URL — any `list=` param counts. */
    fun hasPlaylist(url: String): Boolean {
        val u = url.trim()
        // Any list= parameter counts, so a watch URL can pass both this check and hasVideo.
        if (Regex("[?&]list=([\\w-]+)").containsMatchIn(u)) return true
        if (Regex("(?:youtube\\.com|youtu\\.be)/playlist", RegexOption.IGNORE_CASE).containsMatchIn(u)) return true
        return false
    }

    /** True for a single-video URL (watch, youtu.be, shorts, live, embed). */
    fun hasVideo(url: String): Boolean {
        val u = url.trim()
        // Needs only 11 id characters after the marker; longer runs still match.
        return Regex("(?:[?&]v=|youtu\\.be/|youtube\\.com/(?:shorts|embed|live)/)([\\w-]{11})").containsMatchIn(u)
    }
}
