/*
 * Stand-in for the youtubedl-android library's FFmpeg, whose Android build runs only on a device.
 * init checks that the machine's ffmpeg (Debian's package) runs; yt-dlp finds it on the PATH for
 * merging and for MP3 extraction.
 */
package com.yausername.ffmpeg

import android.content.Context

object FFmpeg {

    fun getInstance() = this

    fun init(ctx: Context) {
        val process = ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start()
        process.inputStream.readBytes()
        if (process.waitFor() != 0) throw Exception("ffmpeg can't be run")
    }
}
