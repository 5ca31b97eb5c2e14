/*
 * End-to-end download tests. ffmpeg builds three one-second clips, and a local HttpServer serves
 * them along with an HTML page and an RSS feed. Downloader then fetches them through the yt-dlp it
 * runs. keepDownloads sends each MediaStore insert to a temporary "saved" directory, so saved
 * bytes can be compared with the source clips. A test starts a job by tapping, awaitJob polls
 * Downloader.busy while idling the main looper, and the test then checks status text, progress,
 * MIME type, history rows and files. ffmpeg and yt-dlp must be runnable on the machine.
 */
package com.bravorix.youtubenomad

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.sun.net.httpserver.HttpServer
import com.yausername.youtubedl_android.YoutubeDL
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.InetSocketAddress
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The downloads, against media that ffmpeg makes and a server on 127.0.0.1 serves. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    companion object {
        /**
         * Shared by every test in the class, so the clips and pages are built once.
         */
        val media: File = Files.createTempDirectory("media").toFile()
        lateinit var base: String

        @BeforeClass @JvmStatic
        fun serve() {
            // The page tags each source with its height in res, so the chosen quality picks one
            // file; the default 720p saves a720.mp4.
            for ((height, size) in listOf(1080 to "192x108", 720 to "128x72", 480 to "64x36")) {
                // testsrc and sine generate the video and audio, -t 1 keeps it to one second, and
                // waitFor makes each file exist before the server starts.
                ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=$size:rate=10",
                    "-f", "lavfi", "-i", "sine", "-t", "1", "-c:v", "mpeg4", "-c:a", "aac", "-shortest", "$media/a$height.mp4")
                    .inheritIO().start().waitFor()
            }
            // Port 0 takes a free port, which base reads back.
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { ex ->
                val f = File(media, ex.requestURI.path)
                if (f.isFile) {
                    ex.sendResponseHeaders(200, f.length())
                    ex.responseBody.use { f.inputStream().copyTo(it) }
                } else ex.sendResponseHeaders(404, -1)
                ex.close()
            }
            server.start()
            base = "http://127.0.0.1:${server.address.port}"
            File(media, "page.html").writeText("<html><head><title>Clip</title></head><body><video>" +
                listOf(1080, 720, 480).joinToString("") { "<source src=\"a$it.mp4\" type=\"video/mp4\" res=\"$it\">" } + "</video></body></html>")
            // Three items: two reach the page and one reaches a missing file, which gives "2
            // saved, 1 failed (of 3)".
            File(media, "feed.xml").writeText("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Demo</title><link>$base/</link>" +
                listOf("One" to "page.html", "Two" to "page.html?2", "Bad" to "missing.html")
                    .joinToString("") { "<item><title>${it.first}</title><link>$base/${it.second}</link></item>" } + "</channel></rss>")
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh directory.
     */
    private val saved = Files.createTempDirectory("saved").toFile().also { keepDownloads(it) }

    /**
     * Sets the link, taps each view in order and waits for the job to end.
     */
    private fun launchAndTap(link: String, vararg taps: Int): MainActivity {
        val a = launch()
        a.findViewById<TextView>(R.id.url).text = link
        taps.forEach { a.tap(it) }
        awaitJob()
        return a
    }

    /**
     * Reads the MIME type of the most recent insert into the content resolver.
     */
    private fun mimeOfLastSave() = shadowOf(app.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.Downloads.MIME_TYPE)

    @Test
    fun downloadsTheChosenQualityIntoDownloadWhileTheButtonsWait() {
        val a = launch()
        a.findViewById<TextView>(R.id.url).text = "$base/page.html"
        a.tap(R.id.go)
        // Right after the tap the job is busy, and both Download and Update are disabled.
        assertTrue(Downloader.busy.value)
        assertFalse(a.findViewById<View>(R.id.go).isEnabled || a.findViewById<View>(R.id.update).isEnabled)
        assertEquals("Downloading…", a.text(R.id.go))
        // This playlist call comes while a job is running; afterwards there is one history row and
        // one file, so it started nothing.
        Downloader.downloadPlaylist(app, "$base/feed.xml?list=demo", Quality.P480)
        awaitJob()
        assertEquals("Saved to Download/Clip (1).mp4", a.text(R.id.status))
        assertEquals(100, a.findViewById<LinearProgressIndicator>(R.id.progress).progress)
        // The default quality saved the 720p clip byte for byte.
        assertArrayEquals(File(media, "a720.mp4").readBytes(), File(saved, "Clip (1).mp4").readBytes())
        assertEquals("video/mp4", mimeOfLastSave())
        // time is zeroed because it comes from the clock; the uri is the first id inserted.
        assertEquals(listOf(HistoryItem("Clip (1).mp4", "720p", 0, true, "content://media/external/downloads/1")),
            HistoryStore.items.value.map { it.copy(time = 0) })
        assertTrue(a.findViewById<View>(R.id.go).isEnabled && a.text(R.id.go) == "Download")
    }

    @Test
    fun aLinkThatCannotBeFetchedIsAFailedRow() {
        val a = launchAndTap("$base/missing.html", R.id.go)
        assertTrue(a.text(R.id.status), a.text(R.id.status).startsWith("Error: ") && a.text(R.id.status).contains("404"))
        assertEquals(listOf(false), HistoryStore.items.value.map { it.success })
    }

    @Test
    fun mp3IsExtractedAsAudio() {
        // Tapping the chip before Download selects MP3.
        val a = launchAndTap("$base/page.html", R.id.qmp3, R.id.go)
        assertEquals("Saved to Download/Clip (1).mp3", a.text(R.id.status))
        assertEquals("audio/mpeg", mimeOfLastSave())
        assertTrue(File(saved, "Clip (1).mp3").length() > 1000)
    }

    @Test
    fun aPlaylistTriesEveryEntry() {
        val a = launchAndTap("$base/feed.xml?list=demo", R.id.goPlaylist)
        // Every entry is tried despite the failure; history is newest first, so the third entry,
        // Bad, comes first.
        assertEquals("Playlist done: 2 saved, 1 failed (of 3)", a.text(R.id.status))
        assertEquals(listOf("Bad" to false, "Clip (1).mp4" to true, "Clip (1).mp4" to true), HistoryStore.items.value.map { it.title to it.success })
    }

    @Test
    fun updateReportsTheVersionOfYtDlp() {
        val current = ProcessBuilder("yt-dlp", "--version").start().inputStream.bufferedReader().readText().trim()
        // This script, served as the release asset, prints a different version.
        File(media, "yt-dlp").writeText("#!/bin/sh\necho 2099.01.01\n")
        // A tag equal to the current version gives ALREADY_UP_TO_DATE. A different tag downloads
        // the asset, and its --version output becomes the reported version.
        for ((tag, status) in listOf(current to "yt-dlp: ALREADY_UP_TO_DATE (version $current)", "2099.01.01" to "yt-dlp: DONE (version 2099.01.01)")) {
            File(media, "release.json").writeText("""{"tag_name":"$tag","assets":[{"name":"yt-dlp","browser_download_url":"$base/yt-dlp"}]}""")
            // UpdateChannel.apiUrl reads this property on every access.
            System.setProperty("ytdlp.releases", "$base/release.json")
            assertEquals(status, launchAndTap("", R.id.update).text(R.id.status))
        }
        // Deleting the downloaded copy and re-initialising sends the engine back to the yt-dlp on
        // the PATH.
        File(app.filesDir, "yt-dlp").delete()
        YoutubeDL.getInstance().init(app)
        // Fetching none.json gets a 404, so the update fails.
        System.setProperty("ytdlp.releases", "$base/none.json")
        assertTrue(launchAndTap("", R.id.update).text(R.id.status).startsWith("Update failed: "))
    }

    @Test
    fun android9AsksForStorageAndSavesBesideATakenName() {
        // SDK 28 makes the app ask for WRITE_EXTERNAL_STORAGE and write to the public Download
        // directory; the finally block puts SDK 35 back.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            val a = launchAndTap("$base/page.html", R.id.go)
            val asked = shadowOf(a).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
            // A denial leaves nothing running.
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            assertFalse(Downloader.busy.value)
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
            // Taking the name first makes the app add " (1)".
            File(dir, "Clip (1).mp4").writeText("taken")
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Once the permission is granted, delivering the result again starts the download.
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            awaitJob()
            assertEquals("Saved to Download/Clip (1) (1).mp4", a.text(R.id.status))
            assertArrayEquals(File(media, "a720.mp4").readBytes(), File(dir, "Clip (1) (1).mp4").readBytes())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun playlistReadingSkipsEmptyEntriesAndTurnsBareIdsIntoWatchLinks() {
        val engine = File(app.filesDir, "yt-dlp")
        // listPlaylist is private, so it is called through reflection.
        val read = Downloader::class.java.getDeclaredMethod("listPlaylist", String::class.java).apply { isAccessible = true }
        // Writes a script that prints out word for word (the quoted heredoc stops expansion) and
        // makes it the engine. Then it calls listPlaylist and returns the result, or the message
        // of the exception it threw.
        val answer = { out: String ->
            engine.writeText("#!/bin/sh\ncat <<'E'\n$out\nE\n")
            engine.setExecutable(true)
            YoutubeDL.getInstance().init(app)
            try { read.invoke(Downloader, "x") } catch (e: InvocationTargetException) { e.cause!!.message }
        }
        try {
            // Text before the JSON is skipped, and null entries and empty or null ids are dropped.
            // An id becomes a watch link titled by its title, and a url is kept as is and also
            // serves as the title.
            assertEquals(listOf("https://www.youtube.com/watch?v=abcdefghijk" to "A", "http://host/v" to "http://host/v"),
                answer("""note {"entries":[null,{"id":""},{"id":null},{"id":"abcdefghijk","title":"A"},{"url":"http://host/v"}]}"""))
            assertEquals("Playlist is empty", answer("""{"entries":[null]}"""))
            assertEquals("Could not read playlist", answer("no json"))
        } finally {
            // Removes the script and re-initialises, so later tests use the yt-dlp on the PATH.
            engine.delete()
            YoutubeDL.getInstance().init(app)
        }
    }
}
