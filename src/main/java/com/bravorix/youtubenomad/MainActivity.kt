/*
 * Takes a video link that the user types, pastes or shares into the app, lets them pick a quality
 * chip, and passes the job to Downloader. It then mirrors Downloader's progress, status and busy
 * flows, and HistoryStore's item list, into the views. The chosen quality is kept in shared
 * preferences under "quality" and restored on a fresh start. Every path that changes the link or
 * the busy state ends in updateButtons, which decides which download buttons show and which are
 * enabled. When storage permission is missing, start requests it, and the permission result calls
 * start again with the same kind of download.
 */
package com.bravorix.youtubenomad

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var url: TextInputEditText
    private lateinit var chips: ChipGroup
    private lateinit var go: MaterialButton
    private lateinit var goPlaylist: MaterialButton

    /**
     * Lazy, because getSharedPreferences needs the activity's context, which is not attached until
     * the activity is created.
     */
    private val prefs by lazy { getSharedPreferences("yn", MODE_PRIVATE) }
    /**
     * One formatter shared by every history row that the adapter draws.
     */
    private val dateFmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the collector below starts reading HistoryStore.items.
        HistoryStore.init(applicationContext)
        setContentView(R.layout.main)

        url = findViewById(R.id.url)
        chips = findViewById(R.id.quality)
        go = findViewById(R.id.go)
        goPlaylist = findViewById(R.id.goPlaylist)
        val paste = findViewById<MaterialButton>(R.id.paste)
        val clear = findViewById<MaterialButton>(R.id.clear)
        val update = findViewById<MaterialButton>(R.id.update)
        val progress = findViewById<LinearProgressIndicator>(R.id.progress)
        val status = findViewById<TextView>(R.id.status)
        val downloadTab = findViewById<View>(R.id.downloadTab)
        val historyTab = findViewById<View>(R.id.historyTab)
        val nav = findViewById<BottomNavigationView>(R.id.nav)
        val historyList = findViewById<ListView>(R.id.historyList)
        val historyEmpty = findViewById<TextView>(R.id.historyEmpty)

        // remember the last chosen quality
        if (savedInstanceState == null) applyQuality(Quality.fromKey(prefs.getString("quality", "P720")))
        // Saves every user change of chip. applyQuality swaps this listener out while it checks a
        // chip from code.
        chips.setOnCheckedStateChangeListener { _, _ ->
            selectedQuality()?.let { prefs.edit().putString("quality", it.name).apply() }
        }

        paste.setOnClickListener { pasteClipboard() }
        clear.setOnClickListener { url.setText(""); updateButtons() }
        go.setOnClickListener { start(false) }
        goPlaylist.setOnClickListener { start(true) }
        update.setOnClickListener { Downloader.update(applicationContext) }

        findViewById<TextView>(R.id.xLink).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://social.example/app-author")))
        }

        // Show whichever button fits what's in the link box (single / playlist / both).
        url.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Also fires on setText calls, so paste and share intents refresh the buttons here as
            // well.
            override fun afterTextChanged(s: Editable?) { updateButtons() }
        })

        // Bottom nav: switch between the Download and History pages.
        nav.setOnItemSelectedListener { item ->
            val history = item.itemId == R.id.tab_history
            // Only the two page containers are toggled. Returning true lets the nav mark the item
            // as selected.
            downloadTab.visibility = if (history) View.GONE else View.VISIBLE
            historyTab.visibility = if (history) View.VISIBLE else View.GONE
            true
        }

        // History list + tap to open the saved file.
        val adapter = HistoryAdapter()
        historyList.adapter = adapter
        // Indexes HistoryStore.items.value directly, not adapter.items. getOrNull makes a tap do
        // nothing if the list shrank after the row was drawn.
        historyList.setOnItemClickListener { _, _, pos, _ ->
            HistoryStore.items.value.getOrNull(pos)?.let { openItem(it) }
        }
        findViewById<MaterialButton>(R.id.clearHistory).setOnClickListener {
            // Clearing only empties the stored list; the saved files are not touched.
            MaterialAlertDialogBuilder(this)
                .setTitle("Clear history?")
                .setMessage("This removes the list of past downloads. Files already saved in Download stay on the phone.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Clear") { _, _ -> HistoryStore.clear() }
                .show()
        }

        // Reflect downloader and history state in the UI.
        lifecycleScope.launch {
            // All these collectors run in lifecycleScope, so they stop when the activity is
            // destroyed and are started again on recreation.
            Downloader.progress.collect { progress.setProgressCompat(it, true) }
        }
        lifecycleScope.launch {
            Downloader.status.collect { status.text = it }
        }
        lifecycleScope.launch {
            // Besides relabelling the buttons, this calls updateButtons so their enabled state
            // follows the busy flag.
            Downloader.busy.collect { busy ->
                update.isEnabled = !busy
                go.text = if (busy) "Downloading…" else "Download"
                goPlaylist.text = if (busy) "Downloading…" else "Download Playlist"
                updateButtons()
            }
        }
        lifecycleScope.launch {
            // The adapter's whole list is replaced and redrawn on each emission, and the empty
            // label is swapped in when nothing is stored.
            HistoryStore.items.collect { list ->
                adapter.items = list
                adapter.notifyDataSetChanged()
                historyEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                historyList.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
            }
        }

        // The launch intent is handled only on a fresh start. This way a recreated activity does
        // not paste the shared link again over whatever the user has since typed.
        if (savedInstanceState == null) handle(intent) else updateButtons()
    }

    // A new "Share" intent while open lands here; also jump to the Download tab
    // so the user sees the link + progress.
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        handle(i)
        // Setting the selected item runs the nav listener, which shows the Download page.
        findViewById<BottomNavigationView>(R.id.nav).selectedItemId = R.id.tab_download
    }

    // A recreated activity gets the nav's selected tab back here, after onCreate. Selecting it
    // again runs the nav listener, so the page under it shows as well.
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val nav = findViewById<BottomNavigationView>(R.id.nav)
        nav.selectedItemId = nav.selectedItemId
    }

    private fun handle(i: Intent?) {
        if (i?.action == Intent.ACTION_SEND) {
            i.getStringExtra(Intent.EXTRA_TEXT)?.let {
                url.setText(Regex("https?://\\S+").find(it)?.value ?: it)
                applyQuality(Quality.P480)
            }
        }
        // Runs for every intent, so the buttons match the current link even when the intent is not
        // a share.
        updateButtons()
    }

    private fun pasteClipboard() {
        val cm = getSystemService(ClipboardManager::class.java)
        val clip = cm.primaryClip
        if (clip == null || clip.itemCount == 0) {
            Toast.makeText(this, "Clipboard is empty", Toast.LENGTH_SHORT).show()
            return
        }
        // coerceToText turns non-text clips into text. Text that is blank after trimming counts as
        // an empty clipboard.
        val text = clip.getItemAt(0).coerceToText(this)?.toString()?.trim().orEmpty()
        if (text.isEmpty()) {
            Toast.makeText(this, "Clipboard is empty", Toast.LENGTH_SHORT).show()
            return
        }
        val link = Regex("https?://\\S+").find(text)?.value ?: text
        url.setText(link)
        // Puts the cursor at the end of the pasted link.
        url.setSelection(url.text?.length ?: 0)
        updateButtons()
    }

    private fun start(playlist: Boolean) {
        val u = url.text?.toString()?.trim().orEmpty()
        if (u.isEmpty()) {
            Toast.makeText(this, "Paste a link first", Toast.LENGTH_SHORT).show()
            return
        }
        // Legacy storage permission only exists below Android 10 (Q).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                if (playlist) 2 else 1)
            return
        }
        // With no chip checked, P720 is used. The choice is saved here, because a quality set from
        // code by applyQuality was never written.
        val q = selectedQuality() ?: Quality.P720
        prefs.edit().putString("quality", q.name).apply()
        if (playlist) Downloader.downloadPlaylist(applicationContext, u, q)
        else Downloader.download(applicationContext, u, q)
    }

    override fun onRequestPermissionsResult(
        code: Int, perms: Array<String>, grants: IntArray
    ) {
        super.onRequestPermissionsResult(code, perms, grants)
        // Only one permission is requested, so only the first result is checked. A denial simply
        // leaves nothing started.
        if (grants.firstOrNull() == PackageManager.PERMISSION_GRANTED) start(code == 2)
    }

    /**
     * Maps the checked chip to a Quality, or null when no chip is checked.
     */
    private fun selectedQuality(): Quality? = when (chips.checkedChipId) {
        R.id.q1080 -> Quality.P1080
        R.id.q720 -> Quality.P720
        R.id.q480 -> Quality.P480
        R.id.qmp3 -> Quality.MP3
        else -> null
    }

    /**
     * The listener is removed while checking the chip, so a quality set from code does not
     * overwrite the saved preference. For example, a share forces P480 but the stored choice stays
     * as it was. The listener is then put back with the same body as in onCreate.
     */
    private fun applyQuality(q: Quality) {
        val id = when (q) {
            Quality.P1080 -> R.id.q1080
            Quality.P720 -> R.id.q720
            Quality.P480 -> R.id.q480
            Quality.MP3 -> R.id.qmp3
        }
        chips.setOnCheckedStateChangeListener(null)
        chips.check(id)
        chips.setOnCheckedStateChangeListener { _, _ ->
            selectedQuality()?.let { prefs.edit().putString("quality", it.name).apply() }
        }
    }

    /**
     * Visibility by link type: a video-only link shows Download; a video inside a list shows both
     * buttons; a bare playlist shows only Download Playlist; empty or unrecognised text shows
     * Download. While busy, both buttons are disabled.
     */
    private fun updateButtons() {
        val u = url.text?.toString().orEmpty()
        val isList = YtUrls.hasPlaylist(u)
        val hasVideo = YtUrls.hasVideo(u)
        val busy = Downloader.busy.value
        // A video link offers Download (and Download Playlist too when it also holds a
        // list); a bare playlist URL offers only Download Playlist.
        goPlaylist.visibility = if (isList) View.VISIBLE else View.GONE
        go.visibility = if (hasVideo || !isList) View.VISIBLE else View.GONE
        // Download is enabled only when it is both visible and idle.
        go.isEnabled = !busy && go.visibility == View.VISIBLE
        goPlaylist.isEnabled = !busy && isList
    }

    /** Open a finished history entry with whatever app handles media. */
    private fun openItem(item: HistoryItem) {
        // An entry with no stored uri shows a toast and leaves openItem early.
        val uri = item.uri?.let(Uri::parse) ?: run {
            Toast.makeText(this, "No file to open", Toast.LENGTH_SHORT).show()
            return
        }
        // The MIME type is chosen only from the quality label: "MP3" means audio, anything else
        // means mp4 video.
        val mime = if (item.quality == "MP3") "audio/mpeg" else "video/mp4"
        // runCatching catches the failure when no installed app can view this type and shows a
        // toast instead.
        runCatching {
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }.onFailure {
            Toast.makeText(this, "No app to open this file", Toast.LENGTH_SHORT).show()
        }
    }

    /** One row per download: title, quality, time, and success/fail color. */
    inner class HistoryAdapter : BaseAdapter() {
        /**
         * The collector in onCreate replaces this list as a whole and calls notifyDataSetChanged.
         */
        var items: List<HistoryItem> = emptyList()
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        /**
         * The entry's time stamp serves as the row id.
         */
        override fun getItemId(position: Int) = items[position].time
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when the list offers one, and otherwise inflates a new one.
            val v = convertView ?: layoutInflater.inflate(R.layout.history_item, parent, false)
            val item = items[position]
            v.findViewById<TextView>(R.id.hTitle).text = item.title
            v.findViewById<TextView>(R.id.hQuality).text = item.quality
            v.findViewById<TextView>(R.id.hWhen).text = dateFmt.format(Date(item.time))
            val res = v.findViewById<TextView>(R.id.hResult)
            if (item.success) {
                res.text = "Saved"
                res.setTextColor(0xFF81C784.toInt()) // green
            } else {
                res.text = "Failed"
                res.setTextColor(0xFFE57373.toInt()) // red
            }
            return v
        }
    }
}
