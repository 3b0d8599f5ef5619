/*
 * Converts the book, chapter, reading-position and chapter-content models to and from org.json
 * objects, using writer/reader pairs that share key names. Renaming a key on one side breaks
 * reading data written by the other. Readers use getString, getInt or getJSONArray for required
 * keys, which throw JSONException when the key is missing. Other keys use opt* getters, which fall
 * back to empty strings, zero or an explicit default. The chapters and content pairs nest
 * chapter(...), so a chapter list or a chapter's text round-trips as a single object.
 */
package com.zalratec.juanyu.data

import org.json.JSONArray
import org.json.JSONObject

object ModelJson {
    fun book(value: Book): JSONObject = JSONObject()
        .put("id", value.id)
        .put("title", value.title)
        .put("author", value.author)
        .put("category", value.category)
        .put("description", value.description)
        .put("coverStyle", value.coverStyle)
        .put("wordCount", value.wordCount)
        .put("source", value.source)
        .put("sourceId", value.sourceId)
        .put("detailUrl", value.detailUrl)
        .put("coverUrl", value.coverUrl)
        .put("tocUrl", value.tocUrl)
        .put("lastReadAt", value.lastReadAt)
        .put("nativeState", value.nativeState)
        .put("identityVersion", value.identityVersion)

    /**
     * Arguments are positional in Book's constructor order, so reordering Book's parameters must
     * be mirrored here. id, title, sourceId and detailUrl are required. The other fields default
     * to an empty string or 0.
     */
    fun book(json: JSONObject): Book = Book(
        json.getString("id"),
        json.getString("title"),
        json.optString("author"),
        json.optString("category"),
        json.optString("description"),
        json.optInt("coverStyle"),
        json.optString("wordCount"),
        json.optString("source"),
        json.getString("sourceId"),
        json.getString("detailUrl"),
        json.optString("coverUrl"),
        json.optString("tocUrl"),
        json.optLong("lastReadAt"),
        json.optString("nativeState"),
        json.optInt("identityVersion")
    )

    fun chapter(value: Chapter): JSONObject = JSONObject()
        .put("id", value.id)
        .put("title", value.title)
        .put("index", value.index)

    fun chapter(json: JSONObject): Chapter =
        Chapter(json.getString("id"), json.getString("title"), json.getInt("index"))

    fun position(value: ReadingPosition): JSONObject = JSONObject()
        .put("chapter", value.chapter)
        .put("paragraph", value.paragraph)
        .put("offset", value.offset)
        .put("progress", value.progress)
        .put("chapterId", value.chapterId)
        .put("textOffset", value.textOffset)
        .put("page", value.page)

    /**
     * Damaged values are clamped. Negative chapter, paragraph and offset values become 0, and
     * progress is forced into 0..1, so a stored 1.7 reads as 1.0. textOffset defaults to -1 when
     * absent, while page is not clamped.
     */
    fun position(json: JSONObject): ReadingPosition = ReadingPosition(
        chapter = json.optInt("chapter").coerceAtLeast(0),
        paragraph = json.optInt("paragraph").coerceAtLeast(0),
        offset = json.optInt("offset").coerceAtLeast(0),
        progress = json.optDouble("progress", 0.0).toFloat().coerceIn(0f, 1f),
        chapterId = json.optString("chapterId"),
        textOffset = json.optInt("textOffset", -1),
        page = json.optInt("page")
    )

    /**
     * Wraps the list under "items" inside an object instead of writing a bare array.
     * chapters(json) reads it back through that key.
     */
    fun chapters(chapters: List<Chapter>): JSONObject = JSONObject().put(
        "items",
        JSONArray().also { array -> chapters.forEach { array.put(chapter(it)) } }
    )

    fun chapters(json: JSONObject): List<Chapter> {
        val array = json.getJSONArray("items")
        return List(array.length()) { chapter(array.getJSONObject(it)) }
    }

    fun content(value: ChapterContent): JSONObject = JSONObject()
        .put("chapter", chapter(value.chapter))
        .put("paragraphs", JSONArray(value.paragraphs))

    /**
     * Paragraph order follows array index. A missing "chapter" or "paragraphs" key makes the
     * getter throw JSONException.
     */
    fun content(json: JSONObject): ChapterContent {
        val chapter = chapter(json.getJSONObject("chapter"))
        val array = json.getJSONArray("paragraphs")
        return ChapterContent(
            chapter,
            List(array.length()) { array.getString(it) }
        )
    }
}
