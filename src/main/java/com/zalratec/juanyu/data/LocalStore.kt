/*
 * Keeps reader state in a private SharedPreferences file, including the shelf, the last book read,
 * per-book positions, settings, display flags and a history list. Positions and history are stored
 * as JSON strings. Unreadable JSON falls back to an empty default instead of throwing. Every save
 * uses apply(), so writes finish asynchronously.
 */
package com.zalratec.juanyu.data

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

class LocalStore(private val prefs: SharedPreferences) {
    constructor(context: Context) : this(context.getSharedPreferences("novelnext_v1", Context.MODE_PRIVATE))

    /**
     * Returns a copy. When nothing has been saved, the shelf holds the two ids "tide" and
     * "mountain".
     */
    fun shelf(): Set<String> = prefs.getStringSet("shelf", setOf("tide", "mountain"))!!.toSet()
    fun saveShelf(ids: Set<String>) { prefs.edit().putStringSet("shelf", ids.toSet()).apply() }

    fun lastBook(): String = prefs.getString("last_book", "tide") ?: "tide"
    fun position(id: String): ReadingPosition = runCatching { ModelJson.position(JSONObject(prefs.getString("position_$id", "{}")!!)) }.getOrDefault(ReadingPosition())
    fun savePosition(id: String, position: ReadingPosition) {
        // Saving a position also records this book as the last one read, which lastBook() then
        // returns.
        prefs.edit().putString("position_$id", ModelJson.position(position).toString()).putString("last_book", id).apply()
    }

    /**
     * Raw stored values go through normalized() on every read, while saveSettings stores them
     * unchanged.
     */
    fun settings(): ReaderSettings = ReaderSettings(
        fontSize = prefs.getFloat("font", 20f),
        lineHeight = prefs.getFloat("line", 1.8f),
        margin = prefs.getFloat("margin", 24f),
        theme = prefs.getInt("paper", 1),
        pageMode = prefs.getInt("page_mode", 0)
    ).normalized()

    fun saveSettings(settings: ReaderSettings) {
        prefs.edit().putFloat("font", settings.fontSize).putFloat("line", settings.lineHeight)
            .putFloat("margin", settings.margin).putInt("paper", settings.theme)
            .putInt("page_mode", settings.pageMode).apply()
    }

    /**
     * Stored values outside 0–2 are clamped, so 5 reads back as 2 and -1 as 0.
     */
    fun appearance(): Int = prefs.getInt("appearance", 0).coerceIn(0, 2)
    fun saveAppearance(value: Int) { prefs.edit().putInt("appearance", value).apply() }

    fun grid(): Boolean = prefs.getBoolean("grid", true)
    fun saveGrid(value: Boolean) { prefs.edit().putBoolean("grid", value).apply() }

    /** Chapter-list order preference; defaults to ascending order. */
    fun chapterDescending(): Boolean = prefs.getBoolean("chapter_descending", false)
    fun saveChapterDescending(value: Boolean) { prefs.edit().putBoolean("chapter_descending", value).apply() }

    fun history(): List<String> = runCatching {
        val array = JSONArray(prefs.getString("history", "[]"))
        List(array.length()) { index -> array.getString(index) }
    }.getOrDefault(emptyList())

    fun saveHistory(history: List<String>) {
        // Entries are saved in the given order, and history() returns them in that same order.
        prefs.edit().putString("history", JSONArray(history).toString()).apply()
    }
}
