/*
 * Stand-in for the youtubedl-android library (YoutubeDL, YoutubeDLRequest, YoutubeDLResponse,
 * YoutubeDLException), whose Android build of Python runs only on a device. It keeps the members
 * that Downloader calls and hands each request on to the machine's yt-dlp (Debian's package).
 */
package com.yausername.youtubedl_android

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class YoutubeDLException(message: String) : Exception(message)

class YoutubeDLRequest(private val url: String) {
    private val options = ArrayList<String>()

    fun addOption(name: String) = apply { options.add(name) }

    fun addOption(name: String, value: String) = apply { options.add(name); options.add(value) }

    internal fun arguments(): List<String> = options + url
}

class YoutubeDLResponse(val out: String)

object YoutubeDL {

    enum class UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    enum class UpdateChannel {
        _STABLE;

        /** yt-dlp's latest release; the system property "ytdlp.releases" points it elsewhere. */
        val apiUrl: String
            get() = System.getProperty("ytdlp.releases")
                ?: "https://api.github.com/repos/yt-dlp/yt-dlp/releases/latest"
    }

    // The app's updated copy, if any, else Debian's yt-dlp on the PATH.
    @Volatile private var binary = "yt-dlp"
    private val progressLine = Regex("""\[download]\s+([\d.]+)%(?:.*?ETA\s+([\d:]+))?""")

    fun getInstance() = this

    fun init(ctx: Context) {
        binary = File(ctx.filesDir, "yt-dlp").takeIf { it.canExecute() }?.absolutePath ?: "yt-dlp"
        versionName(ctx)
    }

    /**
     * Runs yt-dlp with the request's options and its url. Each progress line goes to [callback]
     * as (percent, ETA in seconds, line); a non-zero exit throws with yt-dlp's error text.
     */
    fun execute(
        request: YoutubeDLRequest,
        processId: String? = null,
        callback: ((Float, Long, String) -> Unit)? = null,
    ): YoutubeDLResponse {
        val command = listOf(binary) + request.arguments()
        val process = try {
            ProcessBuilder(command).start()
        } catch (e: IOException) {
            throw YoutubeDLException("yt-dlp can't be run: ${e.message}")
        }
        val err = StringBuilder()
        val errReader = thread { err.append(process.errorStream.bufferedReader().readText()) }
        val out = StringBuilder()
        val line = StringBuilder()
        val reader = process.inputStream.bufferedReader()
        // yt-dlp rewrites its progress line with carriage returns, so either ends a line.
        while (true) {
            val c = reader.read()
            if (c < 0) break
            out.append(c.toChar())
            if (c != '\r'.code && c != '\n'.code) { line.append(c.toChar()); continue }
            progressLine.find(line)?.let { m ->
                // An unknown ETA is -1.
                val eta = m.groupValues[2].ifEmpty { null }?.split(':')?.fold(0L) { s, part -> s * 60 + part.toLong() } ?: -1
                callback?.invoke(m.groupValues[1].toFloat(), eta, line.toString())
            }
            line.clear()
        }
        val exitCode = process.waitFor()
        errReader.join()
        if (exitCode != 0) throw YoutubeDLException(err.toString().trim().ifEmpty { "yt-dlp exited with $exitCode" })
        return YoutubeDLResponse(out.toString())
    }

    /** The version of the yt-dlp in use. */
    fun versionName(ctx: Context): String? = execute(YoutubeDLRequest("--version")).out.trim()

    /**
     * Reads the channel's latest release; a tag other than the version in use downloads its
     * asset named yt-dlp into the app's files and runs that from then on.
     */
    fun updateYoutubeDL(ctx: Context, updateChannel: UpdateChannel = UpdateChannel._STABLE): UpdateStatus {
        val release = JSONObject(URL(updateChannel.apiUrl).readText())
        if (release.getString("tag_name") == versionName(ctx)) return UpdateStatus.ALREADY_UP_TO_DATE
        val assets = release.getJSONArray("assets")
        val asset = (0 until assets.length()).map { assets.getJSONObject(it) }
            .firstOrNull { it.getString("name") == "yt-dlp" } ?: throw YoutubeDLException("No yt-dlp in the release")
        val file = File(ctx.filesDir, "yt-dlp")
        URL(asset.getString("browser_download_url")).openStream().use { i -> file.outputStream().use { i.copyTo(it) } }
        file.setExecutable(true)
        binary = file.absolutePath
        return UpdateStatus.DONE
    }
}
