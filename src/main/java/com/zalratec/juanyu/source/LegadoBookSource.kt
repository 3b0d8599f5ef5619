/*
 * Adapts a book source described by a SourceConfig to the app's BookSource interface by driving
 * the WebBook engine. Each book being worked on has a Snapshot in a shared map keyed by its online
 * book id. search fills that map. remember restores a book from saved state. Every network
 * operation runs through nativeRun, which checks the source and installs a NativeRuntime scope
 * with time and request limits. getBookDetail confirms a book's identity. getChapters and
 * getChapterContent cache the chapter list and then turn chapter HTML into plain paragraphs.
 */
package com.zalratec.juanyu.source

import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.data.BookSource
import com.zalratec.juanyu.data.Chapter
import com.zalratec.juanyu.data.ChapterContent
import io.legado.app.compat.NativeRuntime
import io.legado.app.data.appDb
import io.legado.app.data.entities.BookChapter
import io.legado.app.help.http.SourceCookieJar
import io.legado.app.model.webBook.WebBook
import io.legado.app.utils.GSON
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import org.json.JSONObject
import org.jsoup.Jsoup

class LegadoBookSource(
    val config: SourceConfig,
    transport: SafeHttpTransport,
) : BookSource {
    override val id: String = config.id
    override val name: String = config.name
    /**
     * Every WebBook and NativeRuntime call uses this object, and its bookSourceUrl is the origin
     * that snapshots are checked against.
     */
    private val source = config.native()
    /**
     * Cookies are kept per source id only when enabledCookieJar is exactly true; null or false
     * means no cookies are stored.
     */
    private val client = transport.nativeClient(
        if (source.enabledCookieJar == true) SourceCookieJar(id) else CookieJar.NO_COOKIES,
    )
    /**
     * Detail, chapter and content calls fail without an entry here. search clears the whole map,
     * so a book from an earlier search must come back through remember first.
     */
    private val state = ConcurrentHashMap<String, Snapshot>()

    /**
     * Rejects a book from another source or with an id that does not match its detail URL. A
     * cached entry only takes a non-blank tocUrl. Otherwise the saved nativeState is restored if
     * its URL and origin match, or else a fresh, unverified snapshot is built from the UI fields.
     */
    fun remember(book: Book) {
        if (book.sourceId != id || book.id != onlineBookId(id, book.detailUrl)) {
            throw IllegalArgumentException("书籍来源或地址身份错误")
        }
        val cached = state[book.id]
        if (cached != null) {
            if (book.tocUrl.isNotBlank()) cached.book.tocUrl = book.tocUrl
            return
        }
        // If another call inserted the same id meanwhile, computeIfAbsent keeps that entry.
        state.computeIfAbsent(book.id) {
            runCatching {
                // A missing state is turned into a parse error so that, like malformed JSON, it
                // falls through to the fresh snapshot.
                val nativeState = book.nativeState ?: throw JsonSyntaxException("解析字符串为空")
                GSON.fromJson<Snapshot>(nativeState, object : TypeToken<Snapshot>() {}.type)
            }.getOrNull()?.takeIf {
                it.book.bookUrl == book.detailUrl && it.book.origin == source.bookSourceUrl
            } ?: Snapshot(
                io.legado.app.data.entities.Book(
                    bookUrl = book.detailUrl,
                    origin = source.bookSourceUrl,
                    originName = name,
                    name = book.title,
                    author = book.author,
                    kind = book.category,
                    coverUrl = book.coverUrl,
                    intro = book.description,
                    tocUrl = book.tocUrl,
                ),
            )
        }
    }

    /**
     * Returns an empty string for a book with no snapshot.
     */
    override fun exportState(bookId: String): String = state[bookId]?.let(GSON::toJson).orEmpty()

    /**
     * The defaults are a 45 s timeout and 100 requests. After the block returns, any failure a
     * page validator recorded is thrown, so a rejected page fails the call even when parsing
     * succeeded.
     */
    private suspend fun <T> nativeRun(
        timeoutMillis: Long = 45_000,
        requestLimit: Int = 100,
        block: suspend () -> T,
    ) = withContext(Dispatchers.IO) {
        if (!config.enabled) throw IllegalStateException("书源已禁用")
        if (source.bookSourceType != 0) throw IllegalStateException("此源不是文本小说源")
        NativeRuntime.run(id, config.scriptsAllowed, client, timeoutMillis, requestLimit) {
            // For this one base URL every fetched page is checked by validateService; getChapters
            // and getChapterContent replace this validator with one that also calls it.
            if (config.baseUrl == "https://www.mowan.lol") {
                NativeRuntime.current().pageValidator = { page -> validateService(page.body, page.url) }
            }
            block().also { NativeRuntime.current().validationFailure?.let { throw it } }
        }
    }

    private fun validateService(body: String, url: String) {
        // Only API paths of that host are checked. A body that is not a JSON object fails. A
        // present code other than 0 fails, and a non-integer code counts as -1, so {"code":0} or a
        // body with no code passes and {"code":404} fails.
        if (config.baseUrl != "https://www.mowan.lol" || !url.startsWith("https://www.mowan.lol/api/")) return
        val top = try {
            JSONObject(body)
        } catch (_: Throwable) {
            throw IllegalStateException("内容提供方返回格式异常")
        }
        if (top.has("code") && top.optInt("code", -1) != 0) {
            throw IllegalStateException("内容提供方暂时无法提供这一章节")
        }
    }

    /**
     * coverStyle clears the hash's sign bit and then takes it mod 6, so it is 0 to 5 and the same
     * for every book of this source. For example, a hash of -7 becomes 2147483641, and 2147483641
     * % 6 = 1. identityVersion is 1 only for a snapshot marked verified.
     */
    private fun toUiBook(book: io.legado.app.data.entities.Book) = Book(
        id = onlineBookId(id, book.bookUrl),
        title = book.name,
        author = book.author,
        category = book.kind.orEmpty(),
        description = book.intro.orEmpty(),
        coverStyle = (id.hashCode() and 0x7fffffff) % 6,
        wordCount = book.wordCount ?: "字数未提供",
        source = name,
        sourceId = id,
        detailUrl = book.bookUrl,
        coverUrl = book.coverUrl.orEmpty(),
        tocUrl = book.tocUrl,
        nativeState = state[onlineBookId(id, book.bookUrl)]?.let(GSON::toJson).orEmpty(),
        identityVersion = if (state[onlineBookId(id, book.bookUrl)]?.verified == true) 1 else 0,
    )

    /**
     * Keeps at most 40 hits, each stored as an unverified snapshot.
     */
    override suspend fun search(keyword: String): List<Book> = nativeRun {
        state.clear()
        WebBook.searchBookAwait(source, keyword).take(40).map { hit ->
            val book = hit.toBook()
            state[onlineBookId(id, book.bookUrl)] = Snapshot(book)
            toUiBook(book)
        }
    }.let { books ->
        if (!config.warnings.contains("IDENTITY_PREFLIGHT")) books
        else {
            // Keep only the first results whose identity could be confirmed on the detail page
            val accepted = ArrayList<Book>()
            // Only the first five results are checked, each in its own nativeRun. An identity
            // failure drops the book from state and from the results. Any other exception aborts
            // the whole search.
            for (book in books.take(5)) {
                try {
                    accepted.add(getBookDetail(book.id))
                } catch (e: CancellationException) {
                    throw e
                } catch (_: BookIdentityException) {
                    state.remove(book.id)
                }
            }
            accepted
        }
    }

    /**
     * Works on a JSON deep copy, so the stored snapshot stays untouched if verification or the URL
     * check throws.
     */
    override suspend fun getBookDetail(bookId: String): Book = nativeRun {
        val snapshot = state[bookId] ?: throw IllegalStateException("缺少原生书籍上下文，请从搜索或书架重新打开")
        val working = GSON.fromJson(GSON.toJson(snapshot.book), io.legado.app.data.entities.Book::class.java)
        working.infoHtml = snapshot.book.infoHtml
        val inline = working.infoHtml
        WebBook.getBookInfoAwait(source, working)
        val scope = NativeRuntime.current()
        // Detail HTML already held from the search hit takes precedence over the body of the last
        // fetched page.
        val html = inline ?: scope.page?.body.orEmpty()
        val identity = scope.detailIdentity
        // search's preflight drops a result when this call ends in BookIdentityException.
        BookIdentity.verify(
            snapshot.book.name,
            snapshot.book.author,
            identity["name"] ?: "",
            identity["author"] ?: "",
            html,
        )
        // A detail page that rewrote the book URL or origin is refused, and state keeps the old
        // snapshot.
        if (working.bookUrl != snapshot.book.bookUrl || working.origin != source.bookSourceUrl) {
            throw IllegalStateException("原生书籍身份发生变化")
        }
        // This has to happen before toUiBook, which reads identityVersion and nativeState from
        // state.
        state[bookId] = Snapshot(working, verified = true)
        toUiBook(working)
    }

    /**
     * A chapter list can span many pages, so this call gets 120 s and 180 requests. Every page
     * must relate to this book, author included. The final page is checked again without the
     * author.
     */
    override suspend fun getChapters(bookId: String) = nativeRun(timeoutMillis = 120_000, requestLimit = 180) {
        val snapshot = state[bookId] ?: throw IllegalStateException("未找到小说")
        NativeRuntime.current().pageValidator = { page ->
            validateService(page.body, page.url)
            BookIdentity.related(snapshot.book.name, page.body, snapshot.book.bookUrl, snapshot.book.tocUrl, snapshot.book.author)
        }
        val chapters = WebBook.getChapterListAwait(source, snapshot.book, true).getOrThrow()
        if (chapters.isEmpty()) throw IllegalArgumentException("章节目录为空")
        NativeRuntime.current().page?.let {
            BookIdentity.related(snapshot.book.name, it.body, snapshot.book.bookUrl, snapshot.book.tocUrl)
        }
        state[bookId] = snapshot.copy(chapters = chapters)
        // Chapters are persisted under the book URL. A chapter's URL doubles as its UI id.
        appDb.bookChapterDao.setChapterList(snapshot.book.bookUrl, chapters)
        chapters.map { Chapter(it.url, it.title, it.index) }
    }

    override suspend fun getChapterContent(bookId: String, chapterId: String) = nativeRun {
        // The validator closure reads this var, so it sees the reassignment below; only the
        // chapters change, and the book stays the same.
        var snapshot = state[bookId] ?: throw IllegalStateException("未找到小说")
        // Set before any page is fetched, so a chapter list fetched below is checked as well.
        NativeRuntime.current().pageValidator = { page ->
            validateService(page.body, page.url)
            BookIdentity.related(snapshot.book.name, page.body, snapshot.book.bookUrl, snapshot.book.tocUrl, snapshot.book.author)
        }
        // When content is opened without loading the chapter list first, the list is fetched here
        // and cached; an empty list is refused as in getChapters.
        if (snapshot.chapters.isEmpty()) {
            snapshot = snapshot.copy(chapters = WebBook.getChapterListAwait(source, snapshot.book).getOrThrow()
                .ifEmpty { throw IllegalArgumentException("章节目录为空") })
            state[bookId] = snapshot
        }
        // Runs on every call, including when the list came from cache.
        appDb.bookChapterDao.setChapterList(snapshot.book.bookUrl, snapshot.chapters)
        val chapter = snapshot.chapters.firstOrNull { it.url == chapterId }
            ?: throw IllegalStateException("目录中没有此章节")
        // Uses index + 1 as a list position; for the last chapter this is null.
        val next = snapshot.chapters.getOrNull(chapter.index + 1)?.url
        val text = WebBook.getContentAwait(source, snapshot.book, chapter, next, false)
        NativeRuntime.current().page?.let {
            BookIdentity.related(snapshot.book.name, it.body, snapshot.book.bookUrl, snapshot.book.tocUrl)
        }
        // Scripts, styles and iframes are removed, and a newline goes before each br, p and div.
        // Lines are then trimmed and blanks dropped, so "<p>A</p><p> </p>B<br>C" yields A, B, C.
        val document = Jsoup.parseBodyFragment(text)
        document.select("script,style,iframe").remove()
        document.select("br,p,div").before("\n")
        val paragraphs = document.body().wholeText().lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toList()
        if (paragraphs.isEmpty()) throw IllegalArgumentException("正文为空")
        ChapterContent(Chapter(chapter.url, chapter.title, chapter.index), paragraphs)
    }

    /**
     * verified is set only by getBookDetail. chapters stays empty until a chapter list is loaded.
     * The whole object is what exportState and nativeState carry as JSON.
     */
    private data class Snapshot(
        val book: io.legado.app.data.entities.Book,
        val chapters: List<BookChapter> = emptyList(),
        val verified: Boolean = false,
    )
}
