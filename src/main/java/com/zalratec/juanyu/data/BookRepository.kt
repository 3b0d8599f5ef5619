/*
 * Serves book records, details, chapter lists and chapter text by combining a built-in mock
 * source, online sources built from registry configs, and a JSON disk store. Every known book sits
 * in an in-memory concurrent map, while non-mock books passed to saveBook are also written under
 * "library" and reloaded at construction. detail, chapters and content look the id up in memory
 * first, so remember or initialBooks must have registered it. detail and chapters fall back to
 * disk copies on IOException.
 */
package com.zalratec.juanyu.data

import com.zalratec.juanyu.source.BookIdentity
import com.zalratec.juanyu.source.LegadoBookSource
import com.zalratec.juanyu.source.SafeHttpTransport
import com.zalratec.juanyu.source.SourceConfig
import com.zalratec.juanyu.source.SourceRegistry
import com.zalratec.juanyu.source.onlineBookId
import com.zalratec.juanyu.source.stableKey
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class BookRepository(
    private val disk: JsonDiskStore,
    val sources: SourceRegistry,
    val transport: SafeHttpTransport = SafeHttpTransport()
) {
    private val mock: BookSource = MockBookSource()
    private val books = ConcurrentHashMap<String, Book>()
    private val adapters = ConcurrentHashMap<String, LegadoBookSource>()
    /**
     * Persisted subset keyed by id, guarded by the repository lock in saveBook and initialBooks;
     * insertion order sets the order written to disk.
     */
    private val saved = linkedMapOf<String, Book>()

    init {
        disk.read("library")?.optJSONArray("items")?.let { array ->
            for (i in 0 until array.length()) ModelJson.book(array.getJSONObject(i)).also { saved[it.id] = it; books[it.id] = it }
        }
    }

    suspend fun initialBooks(): List<Book> = withContext(Dispatchers.IO) {
        // Mock results are registered in books on every call, and saved books follow them in the
        // returned list.
        mock.search("").onEach { books[it.id] = it } + synchronized(this@BookRepository) { saved.values.toList() }
    }

    fun known(id: String): Book? = books[id]

    fun remember(results: List<Book>) = results.forEach { result ->
        require(result.detailUrl.isBlank() || result.id == onlineBookId(result.sourceId, result.detailUrl)) { "搜索结果身份错误" }
        // A matching existing entry (identity version 1, same URL, same title) is kept so fetched
        // detail is not overwritten by a thinner search hit; either way lastReadAt takes the
        // larger value, e.g. existing 500 and result 0 give 500.
        books.compute(result.id) { _, existing ->
            if (existing != null && existing.identityVersion == 1 && existing.detailUrl == result.detailUrl && BookIdentity.same(existing.title, result.title))
                existing.copy(lastReadAt = max(existing.lastReadAt, result.lastReadAt))
            else result.copy(lastReadAt = max(existing?.lastReadAt ?: 0L, result.lastReadAt))
        }
    }

    fun trimSearchMemory() {
        // Keeps saved books and those from "novelnext.original"; everything else, plus all
        // adapters, is dropped.
        books.keys.removeAll { it !in saved && books[it]?.sourceId != "novelnext.original" }
        adapters.clear()
    }

    fun adapter(config: SourceConfig): BookSource {
        // With 16 adapters cached, one key in the map's iteration order is evicted before a new id
        // is added.
        if (adapters.size >= 16 && !adapters.containsKey(config.id)) adapters.keys.firstOrNull()?.let { adapters.remove(it) }
        check(config.enabled && config.compatible) { "书源已禁用或不兼容" }
        // An adapter is reused only when its config is equal; any config change builds a new one.
        return adapters.compute(config.id) { _, existing ->
            if (existing?.config == config) existing else LegadoBookSource(config, transport)
        }!!
    }

    private fun source(book: Book): BookSource {
        if (book.sourceId == mock.id) return mock
        val config = sources.list().find { it.id == book.sourceId }
            ?: error("书源已删除；只能阅读已缓存章节。重新导入相同地址的书源可恢复联网。")
        return (adapter(config) as LegadoBookSource).also { it.remember(book) }
    }

    suspend fun detail(id: String, preferCache: Boolean = false): Book = withContext(Dispatchers.IO) {
        val current = known(id) ?: error("未找到小说记录")
        if (current.sourceId == mock.id) return@withContext mock.getBookDetail(id)
        // The cache entry is keyed by id plus detailUrl and is accepted only if its identity still
        // matches; the current book's lastReadAt and non-blank nativeState take priority.
        val cached = disk.read("detail_v033_" + stableKey(id + current.detailUrl))?.let(ModelJson::book)
            ?.takeIf { it.identityVersion == 1 && it.sourceId == current.sourceId && it.detailUrl == current.detailUrl && BookIdentity.same(current.title, it.title) }
            ?.let { it.copy(lastReadAt = max(it.lastReadAt, current.lastReadAt), nativeState = current.nativeState.ifBlank { it.nativeState }) }
        if (preferCache && cached != null) return@withContext cached.also { books[id] = it }
        // Without a usable source, the cached detail is all that can be offered
        if (cached != null && sources.list().none { it.id == current.sourceId && it.enabled && it.compatible }) return@withContext cached.also { books[id] = it }
        try {
            // Fresh detail keeps the in-memory lastReadAt rather than whatever the source reports.
            source(current).getBookDetail(id).copy(lastReadAt = current.lastReadAt).also {
                books[id] = it
                disk.write("detail_v033_" + stableKey(id + current.detailUrl), ModelJson.book(it))
                saveBook(it)
            }
        } catch (error: IOException) {
            // Only IOException falls back to the cache; other exceptions propagate.
            if (cached == null) throw error
            cached.also { books[id] = it }
        }
    }

    suspend fun chapters(id: String, preferCache: Boolean = false): List<Chapter> = withContext(Dispatchers.IO) {
        val book = known(id) ?: error("未找到小说")
        if (book.sourceId == mock.id) return@withContext mock.getChapters(id)
        // Books not at identity version 1 are refreshed through detail before their table of
        // contents is read.
        val current = if (book.identityVersion == 1) book else detail(id, preferCache)
        val key = "toc_v033_" + stableKey(current.sourceId + "|" + id)
        val cached = disk.read(key)?.let(ModelJson::chapters)
        if (preferCache && cached != null) return@withContext cached
        if (cached != null && sources.list().none { it.id == current.sourceId && it.enabled && it.compatible }) return@withContext cached
        try {
            val source = source(current)
            source.getChapters(id).also {
                disk.write(key, ModelJson.chapters(it))
                // The source's exported state is stored so later sessions can resume it.
                saveBook(current.copy(nativeState = source.exportState(id)))
            }
        } catch (error: IOException) {
            cached ?: throw error
        }
    }

    suspend fun content(id: String, chapter: Chapter): ChapterContent = withContext(Dispatchers.IO) {
        val book = known(id) ?: error("未找到小说")
        if (book.sourceId == mock.id) return@withContext mock.getChapterContent(id, chapter.id)
        val current = if (book.identityVersion == 1) book else detail(id, true)
        // The chapter must appear in the cache-preferred table of contents, which guards against
        // foreign chapter ids.
        val currentChapter = chapters(id, true).find { it.id == chapter.id } ?: error("章节不属于已核对目录")
        val key = "chapter_v033_" + stableKey(current.sourceId + "|" + id + "|" + chapter.id)
        // A cached chapter whose stored id differs throws; otherwise its chapter is replaced by
        // the current table-of-contents entry.
        disk.read(key)?.let(ModelJson::content)?.also { require(it.chapter.id == currentChapter.id) { "缓存章节身份错误" } }?.copy(chapter = currentChapter)?.let { return@withContext it }
        // Unlike detail and chapters, a network failure here is not caught.
        val source = source(current)
        source.getChapterContent(id, currentChapter.id).copy(chapter = currentChapter).also {
            disk.write(key, ModelJson.content(it))
            saveBook(current.copy(nativeState = source.exportState(id)))
        }
    }

    @Synchronized fun saveBook(book: Book) {
        if (book.sourceId == mock.id) return
        // Disk is written from a copy first, so if the write throws, saved and books stay
        // unchanged.
        val next = saved.toMutableMap().apply { put(book.id, book) }
        disk.write("library", JSONObject().put("items", JSONArray(next.values.map(ModelJson::book))))
        saved[book.id] = book
        books[book.id] = book
    }

    /**
     * Returns null for an unknown id; lastReadAt never moves backwards.
     */
    @Synchronized fun markRead(id: String, time: Long): Book? = known(id)?.let { it.copy(lastReadAt = max(it.lastReadAt, time)) }?.also(::saveBook)
}
