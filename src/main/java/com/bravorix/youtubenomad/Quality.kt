package com.bravorix.youtubenomad

/** Download quality / format presets, each mapped to a yt-dlp format selector. */
enum class Quality(val label: String, val format: String, val audioOnly: Boolean) {
    P1080("1080p", "bv*[height<=1080][ext=mp4]+ba[ext=m4a]/b[height<=1080]", false),
    P720("720p",   "bv*[height<=720][ext=mp4]+ba[ext=m4a]/b[height<=720]",   false),
    P480("480p",   "bv*[height<=480][ext=mp4]+ba[ext=m4a]/b[height<=480]",   false),
    MP3("MP3",     "ba/b", true);

    companion object {
        /**
         * Matches the enum name, not the label. A null or unknown key gives P720.
         */
        fun fromKey(key: String?) = entries.firstOrNull { it.name == key } ?: P720
    }
}
