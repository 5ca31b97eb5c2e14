/*
 * Robolectric tests drive MainActivity through its views: they fill the link box, tap buttons,
 * chips and list rows, and read back text, visibility, toasts, started intents and dialogs.
 * launchController runs setup(), so the activity is resumed before a test touches it. tap idles
 * the main looper after each click, so posted work has run before the next assertion. Shared state
 * lives in the "yn" preferences, which hold the saved quality, and in HistoryStore, which some
 * tests fill before launching. The last test calls YtUrls and Quality directly, with no activity.
 */
package com.bravorix.youtubenomad

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Starts MainActivity the way Android does: from its launcher intent unless another is given. */
fun launchController(intent: Intent? = null): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // With no intent given, the package's launcher intent is used, so the activity starts with the
    // same action and category as a home-screen start.
    return Robolectric.buildActivity(MainActivity::class.java, intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName))
        .setup()
}

/**
 * Returns only the activity; tests that need recreate() or newIntent() keep the controller from
 * launchController instead.
 */
fun launch(intent: Intent? = null): MainActivity = launchController(intent).get()

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
/**
 * Idling after performClick runs whatever the click posted, such as toasts or view updates, before
 * the caller asserts.
 */
fun MainActivity.tap(id: Int) { findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
/**
 * ChipGroup reports View.NO_ID when no chip is checked.
 */
fun MainActivity.checkedChip() = findViewById<ChipGroup>(R.id.quality).checkedChipId

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The app reads the saved quality from this file, as the relaunch at the end of the first test
     * shows.
     */
    private val prefs = app.getSharedPreferences("yn", 0)
    private val video = "https://www.youtube.com/watch?v=dQw4w9WgXcQ"
    /**
     * Each use copies it with Intent(share) before adding EXTRA_TEXT, so extras never carry over
     * between launches.
     */
    private val share = Intent(Intent.ACTION_SEND).setType("text/plain")

    @Test
    fun opensOnTheDownloadPageWithTheSavedQuality() {
        val a = launch()
        // With nothing saved, the 720p chip is checked, which matches Quality.fromKey(null) ==
        // P720 in the last test.
        assertEquals(R.id.q720, a.checkedChip())
        assertEquals("Ready", a.text(R.id.status))
        assertEquals("", a.text(R.id.url))
        for (id in listOf(R.id.downloadTab, R.id.paste, R.id.clear, R.id.go, R.id.update, R.id.nav)) assertTrue(a.shown(id))
        assertTrue(!a.shown(R.id.goPlaylist) && !a.shown(R.id.historyTab))
        // commit() writes synchronously, so the next launch reads "MP3".
        prefs.edit().putString("quality", "MP3").commit()
        assertEquals(R.id.qmp3, launch().checkedChip())
    }

    @Test
    fun buttonsFollowTheLinkAndClearEmptiesIt() {
        val a = launch()
        val url = a.findViewById<TextView>(R.id.url)
        // Each triple is (link, Download shown, playlist button shown). A watch link shows only
        // Download, a watch link with list= shows both, a playlist page shows only the playlist
        // button, and plain text still shows Download.
        for ((link, go, list) in listOf(
            Triple(video, true, false), Triple("$video&list=PL1", true, true),
            Triple("https://www.youtube.com/playlist?list=PL1", false, true), Triple("some text", true, false),
        )) {
            url.text = link
            // The link is the assertion message, so a failure names the row that broke.
            assertEquals(link, go, a.shown(R.id.go))
            assertEquals(link, list, a.shown(R.id.goPlaylist))
        }
        url.text = "https://www.youtube.com/playlist?list=PL1"
        a.tap(R.id.clear)
        assertEquals("", a.text(R.id.url))
        assertTrue(a.shown(R.id.go) && !a.shown(R.id.goPlaylist))
    }

    @Test
    fun pasteTakesTheLinkFromTheClipboard() {
        val a = launch()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // The clip has text around the link, and paste keeps only the link.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "look: $video now"))
        a.tap(R.id.paste)
        assertEquals(video, a.text(R.id.url))
        // A cleared clipboard and a whitespace-only clip both count as empty.
        for (clip in listOf(null, ClipData.newPlainText("", "  "))) {
            if (clip == null) clipboard.clearPrimaryClip() else clipboard.setPrimaryClip(clip)
            // The reset makes the assertion see this tap's toast and not an earlier one.
            ShadowToast.reset()
            a.tap(R.id.paste)
            assertEquals("Clipboard is empty", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun aSharedLinkFillsTheBoxAt480pAndALaterShareShowsTheDownloadPage() {
        prefs.edit().putString("quality", "P1080").commit()
        val controller = launchController(Intent(share).putExtra(Intent.EXTRA_TEXT, "Look $video"))
        val a = controller.get()
        assertEquals(video, a.text(R.id.url))
        // A shared link checks 480p for this download but leaves the saved choice at P1080.
        assertEquals(R.id.q480, a.checkedChip())
        assertEquals("P1080", prefs.getString("quality", null))
        a.tap(R.id.tab_history)
        // newIntent sends a second share to the same running activity, which must refill the box
        // and switch back from History to the Download page.
        controller.newIntent(Intent(share).putExtra(Intent.EXTRA_TEXT, "https://youtu.be/abcdefghijk"))
        assertEquals("https://youtu.be/abcdefghijk", a.text(R.id.url))
        assertTrue(a.shown(R.id.downloadTab) && !a.shown(R.id.historyTab))
    }

    @Test
    fun aChosenQualityIsKeptAcrossAFreshStart() {
        // The saved key is the enum name "P1080".
        launch().tap(R.id.q1080)
        assertEquals("P1080", prefs.getString("quality", null))
        assertEquals(R.id.q1080, launch().checkedChip())
    }

    @Test
    fun anEmptyLinkStartsNothing() {
        launch().tap(R.id.go)
        assertEquals("Paste a link first", ShadowToast.getTextOfLatestToast())
        // An empty box only toasts; the downloader never turns busy.
        assertTrue(!Downloader.busy.value)
    }

    @Test
    fun historyPageShowsOpensAndClearsRows() {
        HistoryStore.init(app)
        HistoryStore.add(HistoryItem("song.mp3", "MP3", 1L, true, "content://media/external/downloads/7"))
        HistoryStore.add(HistoryItem("clip.mp4", "720p", 2L, true, "content://media/external/downloads/8"))
        // A failed row is added without a uri.
        HistoryStore.add(HistoryItem("bad link", "480p", 3L, false))
        val shown = launchController()
        shown.get().tap(R.id.tab_history)
        // A rotation recreates the activity; the History page stays under the History tab.
        val a = shown.recreate().get()
        assertTrue(a.shown(R.id.historyTab) && !a.shown(R.id.downloadTab) && !a.shown(R.id.historyEmpty))
        val list = a.findViewById<ListView>(R.id.historyList)
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        // Rows are listed newest first, by times 3, 2, 1.
        assertEquals(listOf("bad link", "clip.mp4", "song.mp3"), rows.map { it.findViewById<TextView>(R.id.hTitle).text.toString() })
        assertEquals("480p", rows[0].findViewById<TextView>(R.id.hQuality).text.toString())
        assertTrue(rows[0].findViewById<TextView>(R.id.hWhen).text.isNotEmpty())
        val results = rows.map { it.findViewById<TextView>(R.id.hResult) }
        assertEquals(listOf("Failed", "Saved", "Saved"), results.map { it.text.toString() })
        // The failed row and the first saved row use different text colours.
        assertEquals(listOf(0xFFE57373.toInt(), 0xFF81C784.toInt()), results.take(2).map { it.currentTextColor })

        // Clicks the row and returns the intent of the activity it started, or null if none was
        // started.
        val open = { pos: Int -> list.performItemClick(rows[pos], pos, 0L); shadowOf(a).nextStartedActivity }
        for ((pos, mime) in listOf(1 to "video/mp4", 2 to "audio/mpeg")) {
            val view = open(pos)
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(mime, view.type)
            // The store's order matches the list's order, so position pos holds the uri that was
            // opened.
            assertEquals(HistoryStore.items.value[pos].uri, view.dataString)
        }
        assertNull(open(0))
        assertEquals("No file to open", ShadowToast.getTextOfLatestToast())
        // From here startActivity fails when nothing resolves the intent, so the app's no-handler
        // toast path runs.
        shadowOf(app).checkActivities(true)
        open(1)
        assertEquals("No app to open this file", ShadowToast.getTextOfLatestToast())

        // Cancel keeps all 3 rows; confirm removes them all.
        for ((button, left) in listOf(DialogInterface.BUTTON_NEGATIVE to 3, DialogInterface.BUTTON_POSITIVE to 0)) {
            a.tap(R.id.clearHistory)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            // Idling lets the adapter refresh after the dialog button.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(left, list.adapter.count)
        }
        assertTrue(a.shown(R.id.historyEmpty) && !a.shown(R.id.historyList))
    }

    @Test
    fun theAuthorLinkOpensTheAuthorsPage() {
        val a = launch()
        a.tap(R.id.xLink)
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://social.example/app-author", view.dataString)
    }

    @Test
    fun historyKeepsTheNewest500AcrossRestartsAndDropsBrokenData() {
        HistoryStore.init(app)
        // Adds 501 items with times 0 to 500; the second init reloads them from storage.
        repeat(501) { HistoryStore.add(HistoryItem("t$it", "720p", it.toLong(), true)) }
        HistoryStore.init(app)
        assertEquals(500, HistoryStore.items.value.size)
        // The cap drops the oldest (t0) and keeps the newest first; an item stored without a uri
        // reads back as null.
        assertEquals("t500", HistoryStore.items.value.first().title)
        assertNull(HistoryStore.items.value.first().uri)
        // Unparseable JSON under "items" gives an empty history, and init does not throw.
        app.getSharedPreferences("yn_history", 0).edit().putString("items", "{broken").commit()
        HistoryStore.init(app)
        assertTrue(HistoryStore.items.value.isEmpty())
    }

    @Test
    fun linksAndQualityKeysAreRead() {
        // The short-link, shorts and embed forms with 11-character ids all count as videos and
        // none as playlists.
        for (v in listOf("https://youtu.be/abcdefghijk", "https://www.youtube.com/shorts/abcdefghijk", "https://www.youtube.com/embed/abcdefghijk?x=1"))
            assertTrue(v, YtUrls.hasVideo(v) && !YtUrls.hasPlaylist(v))
        // A bare /playlist path counts as a playlist even with no list parameter, and a youtu.be
        // id that is too short is not a video.
        assertTrue(YtUrls.hasPlaylist("https://youtube.com/playlist") && !YtUrls.hasVideo("https://youtu.be/short"))
        assertEquals(Quality.P720, Quality.fromKey(null))
        // An unknown key falls back to P720; keys are enum names such as "MP3".
        assertEquals(Quality.P720, Quality.fromKey("1080p"))
        assertEquals(Quality.MP3, Quality.fromKey("MP3"))
    }
}
