/*
 * Runs yt-dlp and ffmpeg downloads in the background and publishes progress, status text and a
 * busy flag as state flows for observers. Each public entry point checks and sets busy, launches
 * on an IO coroutine scope, calls init first and clears busy in finally, so a new call is skipped
 * while busy is set. Single and playlist downloads both go through downloadOne, which writes into
 * a fresh cache directory and hands the largest finished file to save for copying into the public
 * Downloads folder. Each download outcome, success or failure, is recorded in HistoryStore.
 */
package com.bravorix.youtubenomad

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

object Downloader {

    val progress = MutableStateFlow(0)
    val status = MutableStateFlow("Ready")
    val busy = MutableStateFlow(false)

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later jobs can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Volatile so a true value written on an IO thread is seen by later callers on other threads.
     */
    @Volatile private var inited = false

    fun init(ctx: Context) {
        HistoryStore.init(ctx)
        // HistoryStore.init runs on every call, while native setup runs until it once completes;
        // if either native init throws, inited stays false and the next call retries.
        if (inited) return
        status.value = "Preparing yt-dlp (first run takes a few seconds)…"
        YoutubeDL.getInstance().init(ctx)
        FFmpeg.getInstance().init(ctx)
        inited = true
    }

    fun download(ctx: Context, url: String, quality: Quality) {
        // Returns silently while another job holds busy, so the caller gets no signal that the
        // request was dropped.
        if (busy.value) return
        busy.value = true
        progress.value = 0

        scope.launch {
            try {
                // Calling init inside the coroutine keeps the slow first-run setup off the
                // caller's thread.
                init(ctx)
                status.value = "Starting ${quality.label}…"

                val saved = downloadOne(ctx, url, quality) { p, eta ->
                    progress.value = p
                    status.value = "Downloading ${quality.label}  $p%  (ETA ${eta}s)"
                }

                progress.value = 100
                status.value = "Saved to Download/${saved.name}"
                HistoryStore.add(HistoryItem(saved.name, quality.label, System.currentTimeMillis(), true, saved.uri))
            } catch (e: Throwable) {
                // A failed entry is named by the first 80 characters of the URL and has a null
                // uri.
                HistoryStore.add(HistoryItem(url.take(80), quality.label, System.currentTimeMillis(), false, null))
                // e.message can be null; take() is only applied when it is not
                status.value = "Error: ${e.message?.take(400)}"
            } finally {
                busy.value = false
            }
        }
    }

    /** Downloads every video in a playlist at the given quality. Continues past individual failures. */
    fun downloadPlaylist(ctx: Context, url: String, quality: Quality) {
        if (busy.value) return
        busy.value = true
        progress.value = 0

        scope.launch {
            try {
                init(ctx)
                status.value = "Fetching playlist…"
                val items = listPlaylist(url)
                var done = 0
                var failed = 0

                // Progress resets to 0 for each entry so the bar restarts per video; the inner
                // catch lets the loop move on, while the outer catch only sees failures from init
                // or listing.
                items.forEachIndexed { idx, (videoUrl, title) ->
                    val pos = idx + 1
                    val total = items.size
                    progress.value = 0
                    status.value = "Item $pos of $total — $title"
                    try {
                        val saved = downloadOne(ctx, videoUrl, quality) { p, eta ->
                            progress.value = p
                            status.value = "Item $pos of $total  $p%  (ETA ${eta}s)\n$title"
                        }
                        HistoryStore.add(HistoryItem(saved.name, quality.label, System.currentTimeMillis(), true, saved.uri))
                        done++
                    } catch (e: Throwable) {
                        HistoryStore.add(HistoryItem(title, quality.label, System.currentTimeMillis(), false, null))
                        failed++
                    }
                }

                progress.value = 100
                // For example, 10 entries with 2 failures gives "Playlist done: 8 saved, 2 failed
                // (of 10)".
                status.value = "Playlist done: $done saved, $failed failed (of ${items.size})"
            } catch (e: Throwable) {
                status.value = "Error: ${e.message?.take(400)}"
            } finally {
                busy.value = false
            }
        }
    }

    /** Returns (watchUrl, title) for each entry. */
    private fun listPlaylist(url: String): List<Pair<String, String>> {
        val req = YoutubeDLRequest(url)
        req.addOption("--flat-playlist")
        req.addOption("--dump-single-json")
        req.addOption("--yes-playlist")
        req.addOption("--ignore-errors")
        req.addOption("--no-warnings")

        val out = YoutubeDL.getInstance().execute(req).out ?: throw Exception("Could not read playlist")
        // Parsing starts at the first '{' so any text printed before the JSON is skipped.
        val start = out.indexOf('{')
        if (start < 0) throw Exception("Could not read playlist")
        val json = JSONObject(out.substring(start))
        val entries = json.optJSONArray("entries") ?: throw Exception("No playlist entries")

        val result = ArrayList<Pair<String, String>>(entries.length())
        for (i in 0 until entries.length()) {
            // Null or non-object entries are skipped rather than failing the whole list.
            if (entries.isNull(i)) continue
            val e = entries.optJSONObject(i) ?: continue
            // Falls back to the url field when id is blank; the literal string "null" is also
            // rejected.
            val id = e.optString("id").ifBlank { e.optString("url") }
            if (id.isNullOrBlank() || id == "null") continue
            val title = e.optString("title").ifBlank { id }
            // An id "abc" becomes a youtube.com watch URL with v=abc, while an id already starting
            // with "http" is used as is.
            val watch = if (id.startsWith("http")) id else "https://www.youtube.com/watch?v=$id"
            result.add(watch to title)
        }
        // An empty result throws so the caller shows an error instead of "0 saved".
        if (result.isEmpty()) throw Exception("Playlist is empty")
        return result
    }

    /**
     * Downloads a single URL to a temp dir with yt-dlp + ffmpeg, then moves the finished
     * file into the public Download/ folder. Throws on failure. Reports progress via [onProgress].
     */
    private fun downloadOne(ctx: Context, url: String, quality: Quality, onProgress: (Int, Long) -> Unit): SavedFile {
        // A nanoTime-named directory keeps this run's files apart from other runs; the finally
        // block deletes it even when the download or save throws.
        val tmp = File(ctx.cacheDir, "dl-${System.nanoTime()}").apply { mkdirs() }
        try {
            val req = YoutubeDLRequest(url)
            req.addOption("--no-playlist")
            req.addOption("--ignore-errors")
            // The output template caps the title part of the file name at 150 bytes.
            req.addOption("-o", "${tmp.absolutePath}/%(title).150B.%(ext)s")
            if (quality.audioOnly) {
                req.addOption("-x")
                req.addOption("--audio-format", "mp3")
                req.addOption("-f", quality.format)
            } else {
                req.addOption("-f", quality.format)
                req.addOption("--merge-output-format", "mp4")
            }

            // Progress from yt-dlp is converted to Int and clamped to 0..100 before being passed
            // on.
            YoutubeDL.getInstance().execute(req, null) { p, eta, _ ->
                onProgress(p.toInt().coerceIn(0, 100), eta)
            }

            // Unfinished .part and .ytdl files are ignored, and the largest remaining file is
            // taken as the result.
            val f = tmp.listFiles()
                ?.filter { it.isFile && !it.name.endsWith(".part") && !it.name.endsWith(".ytdl") }
                ?.maxByOrNull { it.length() }
                ?: throw Exception("No output file")

            return save(ctx, f, quality.audioOnly)
        } finally {
            tmp.deleteRecursively()
        }
    }

    private fun save(ctx: Context, f: File, audio: Boolean): SavedFile {
        val mime = if (audio) "audio/mpeg" else "video/mp4"
        // On Q and later the entry is inserted with IS_PENDING set to 1, so it stays hidden until
        // the copy finishes and the flag is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, f.name)
                put(MediaStore.Downloads.MIME_TYPE, mime)
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val r = ctx.contentResolver
            val uri = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw Exception("MediaStore insert failed")
            // A null output stream fails via !! and the exception reaches the caller's catch
            // block.
            r.openOutputStream(uri)!!.use { o -> FileInputStream(f).use { it.copyTo(o) } }
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            r.update(uri, values, null, null)
            f.delete()
            return SavedFile(f.name, uri.toString())
        } else {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            var out = File(dir, f.name)
            var i = 1
            // If "clip.mp4" exists, this tries "clip (1).mp4", then "clip (2).mp4", until a free
            // name is found.
            while (out.exists()) { out = File(dir, "${f.nameWithoutExtension} ($i).${f.extension}"); i++ }
            f.copyTo(out, overwrite = false)
            f.delete()
            return SavedFile(out.name, Uri.fromFile(out).toString())
        }
    }

    fun update(ctx: Context) {
        // Unlike the downloads, update leaves progress unchanged.
        if (busy.value) return
        busy.value = true
        scope.launch {
            try {
                init(ctx)
                status.value = "Updating yt-dlp…"
                val result = YoutubeDL.getInstance().updateYoutubeDL(ctx, YoutubeDL.UpdateChannel._STABLE)
                // A null update result shows as "done", and a null version shows as "?".
                val s = result?.name ?: "done"
                val v = YoutubeDL.getInstance().versionName(ctx)
                status.value = "yt-dlp: $s (version ${v ?: "?"})"
            } catch (e: Throwable) {
                status.value = "Update failed: ${e.message?.take(300)}"
            } finally {
                busy.value = false
            }
        }
    }
}
