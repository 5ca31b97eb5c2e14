/*
 * Keeps download history in memory as a StateFlow and mirrors each change to SharedPreferences as
 * one JSON string. init must run before add or clear, since it assigns the lateinit prefs and
 * loads the stored list. add prepends and trims, while clear empties both copies.
 */
package com.bravorix.youtubenomad

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists download history to plain SharedPreferences as a JSON array, newest first,
 * keeping at most [MAX] entries.
 */
object HistoryStore {
    private const val PREFS = "yn_history"
    private const val KEY = "items"
    private const val MAX = 500

    private lateinit var prefs: SharedPreferences

    val items = MutableStateFlow<List<HistoryItem>>(emptyList())

    /** Loads persisted history into [items]. */
    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        items.value = read()
    }

    @Synchronized
    fun add(item: HistoryItem) {
        // The new item goes first, so at 500 stored entries the oldest one is dropped: 501 are
        // trimmed to 500.
        val next = (listOf(item) + items.value).take(MAX)
        items.value = next
        // apply writes asynchronously, and the flow already holds the new list by then.
        prefs.edit().putString(KEY, write(next)).apply()
    }

    @Synchronized
    fun clear() {
        items.value = emptyList()
        prefs.edit().remove(KEY).apply()
    }

    private fun read(): List<HistoryItem> {
        // If nothing has been stored yet, the history is empty.
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                HistoryItem(
                    title = o.optString("title"),
                    quality = o.optString("quality"),
                    time = o.optLong("time"),
                    success = o.optBoolean("success"),
                    uri = o.optString("uri").takeIf { it.isNotBlank() },
                )
            }
        }.getOrElse { emptyList() }
    }

    private fun write(list: List<HistoryItem>): String {
        val arr = JSONArray()
        for (item in list) arr.put(JSONObject().apply {
            put("title", item.title)
            put("quality", item.quality)
            put("time", item.time)
            put("success", item.success)
            put("uri", item.uri ?: "")
        })
        return arr.toString()
    }
}
