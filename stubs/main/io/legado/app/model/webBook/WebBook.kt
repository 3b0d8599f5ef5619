// Stand-in for io.legado.app.model.webBook.WebBook, the Legado engine (not on any registry): the
// four calls the app makes, for the rule forms its sources use.
//   URLs: {{…}} parts, relative to bookSourceUrl (or to the page for links read from a page), and
//         an optional ,{"method":…,"body":…,"headers":…,"charset":…,"webView":…} part.
//   Rules: JSONPath ($. $[ @json:), CSS through jsoup (@css: or plain, an optional @text, @ownText,
//          @html or @attribute at the end), {{…}} templates, and <js>…</js> / @js: steps run by
//          Rhino once NativeRuntime.scriptAllowed() lets them.
// Every request goes through NativeRuntime: counted, sent with its client, and the page checked by
// its validator.
package io.legado.app.model.webBook

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import com.jayway.jsonpath.Configuration
import com.jayway.jsonpath.JsonPath
import com.jayway.jsonpath.Option
import com.jayway.jsonpath.spi.json.GsonJsonProvider
import com.jayway.jsonpath.spi.mapper.GsonMappingProvider
import com.script.rhino.RhinoContext
import com.zalratec.juanyu.source.await
import io.legado.app.compat.NativeRuntime
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookInfoRule
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.ContentRule
import io.legado.app.data.entities.SearchBook
import io.legado.app.data.entities.SearchRule
import io.legado.app.data.entities.TocRule
import io.legado.app.help.ConcurrentRateLimiter
import io.legado.app.help.book.BookHelp
import io.legado.app.help.config.AppConfig
import io.legado.app.help.http.BackstageWebView
import io.legado.app.help.http.CookieManager
import io.legado.app.help.http.NativeHttpException
import io.legado.app.help.http.StrResponse
import io.legado.app.help.source.getBookType
import io.legado.app.help.source.getShareScope
import io.legado.app.model.Debug
import io.legado.app.utils.GSON
import java.nio.charset.Charset
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

object WebBook {

    suspend fun searchBookAwait(bookSource: BookSource, key: String, page: Int = 1): ArrayList<SearchBook> {
        val rules = Rules(bookSource, key, page)
        val rule = bookSource.ruleSearch ?: SearchRule()
        val response = rules.fetch(bookSource.searchUrl?.takeIf { it.isNotBlank() } ?: error("书源缺少搜索地址"))
        return rules.items(rules.select(rules.parse(response), rule.bookList)).mapNotNullTo(ArrayList()) { item ->
            val name = BookHelp.formatBookName(rules.text(item, rule.name))
            val bookUrl = link(response.url, rules.text(item, rule.bookUrl))
            if (name.isEmpty()) null else SearchBook(
                // A hit without a link of its own is the detail page the search landed on.
                bookUrl = bookUrl.ifEmpty { response.url },
                origin = bookSource.bookSourceUrl,
                originName = bookSource.bookSourceName,
                name = name,
                author = BookHelp.formatBookAuthor(rules.text(item, rule.author)),
                kind = rules.text(item, rule.kind).ifEmpty { null },
                coverUrl = link(response.url, rules.text(item, rule.coverUrl)).ifEmpty { null },
                intro = rules.text(item, rule.intro).ifEmpty { null },
                wordCount = rules.text(item, rule.wordCount).ifEmpty { null },
                type = bookSource.getBookType(),
                infoHtml = if (bookUrl.isEmpty()) response.body else null,
            )
        }
    }

    /** Fills [book] from its detail page; the parsed name and author also go to the scope's detailIdentity. */
    suspend fun getBookInfoAwait(bookSource: BookSource, book: Book): Book {
        val rules = Rules(bookSource)
        val rule = bookSource.ruleBookInfo ?: BookInfoRule()
        val response = book.infoHtml?.let { StrResponse(book.bookUrl, it) } ?: rules.fetch(book.bookUrl)
        var info: Any? = rules.parse(response)
        if (!rule.init.isNullOrBlank()) info = rules.items(rules.select(info, rule.init)).firstOrNull()
        val name = BookHelp.formatBookName(rules.text(info, rule.name))
        val author = BookHelp.formatBookAuthor(rules.text(info, rule.author))
        NativeRuntime.current().detailIdentity.apply {
            put("name", name)
            put("author", author)
        }
        if (name.isNotEmpty()) book.name = name
        if (author.isNotEmpty()) book.author = author
        rules.text(info, rule.kind).takeIf { it.isNotEmpty() }?.let { book.kind = it }
        rules.text(info, rule.intro).takeIf { it.isNotEmpty() }?.let { book.intro = it }
        rules.text(info, rule.wordCount).takeIf { it.isNotEmpty() }?.let { book.wordCount = it }
        link(response.url, rules.text(info, rule.coverUrl)).takeIf { it.isNotEmpty() }?.let { book.coverUrl = it }
        book.tocUrl = link(response.url, rules.text(info, rule.tocUrl)).ifEmpty { book.bookUrl }
        return book
    }

    /** Reads the TOC and its further pages; [updateBook] also records the count on [book]. */
    suspend fun getChapterListAwait(bookSource: BookSource, book: Book, updateBook: Boolean = false): Result<List<BookChapter>> =
        runCatching {
            val rules = Rules(bookSource)
            val rule = bookSource.ruleToc ?: TocRule()
            val chapters = ArrayList<BookChapter>()
            val visited = HashSet<String>()
            var next: String? = book.tocUrl.ifBlank { book.bookUrl }
            while (next != null && visited.add(next)) {
                val response = rules.fetch(next)
                val toc = rules.parse(response)
                // A leading - on chapterList, which Legado reads as reversing the chapter order,
                // is not handled here and reaches the selector as it stands.
                rules.items(rules.select(toc, rule.chapterList)).forEach { item ->
                    val title = rules.text(item, rule.chapterName)
                    if (title.isNotEmpty()) chapters += BookChapter(
                        url = link(response.url, rules.text(item, rule.chapterUrl)).ifEmpty { response.url },
                        title = title,
                        index = chapters.size,
                        bookUrl = book.bookUrl,
                    )
                }
                next = rules.firstLink(response.url, toc, rule.nextTocUrl)
            }
            if (updateBook) book.totalChapterNum = chapters.size
            chapters
        }

    /**
     * Reads a chapter and its further pages, stopping at [nextChapterUrl]. [needSave] hands the
     * text to BookHelp.saveContent.
     */
    suspend fun getContentAwait(
        bookSource: BookSource,
        book: Book,
        bookChapter: BookChapter,
        nextChapterUrl: String?,
        needSave: Boolean,
    ): String {
        val rules = Rules(bookSource)
        val rule = bookSource.ruleContent ?: ContentRule()
        val parts = ArrayList<String>()
        val visited = HashSet<String>()
        var next: String? = bookChapter.url
        while (next != null && visited.add(next)) {
            val response = rules.fetch(next)
            val page = rules.parse(response)
            parts += rules.text(page, rule.content)
            next = rules.firstLink(response.url, page, rule.nextContentUrl)?.takeIf { it != nextChapterUrl }
        }
        val content = parts.joinToString("\n")
        if (needSave) BookHelp.saveContent(bookSource, book, bookChapter, content)
        return content
    }

    private fun link(base: String, value: String): String =
        if (value.isBlank()) "" else base.toHttpUrlOrNull()?.resolve(value.trim())?.toString() ?: value.trim()

    private data class UrlOption(
        val method: String? = null,
        val body: JsonElement? = null,
        val headers: Map<String, String>? = null,
        val charset: String? = null,
        val webView: Boolean? = null,
        val webJs: String? = null,
    )

    /**
     * Rules of one source for one call. Values are JsonElement (JSON pages), jsoup Element (HTML
     * pages), String, or a List of those.
     */
    private class Rules(val source: BookSource, val key: String? = null, val page: Int? = null) {

        suspend fun fetch(address: String): StrResponse {
            val runtime = NativeRuntime.current()
            // The option part starts at the first ",{" after which the rest reads as an option object.
            val (target, option) = Regex(",\\s*\\{").findAll(address).firstNotNullOfOrNull { comma ->
                runCatching { address.substring(0, comma.range.first) to GSON.fromJson(address.substring(comma.range.first + 1), UrlOption::class.java) }.getOrNull()
            } ?: (address to UrlOption())
            // Only {{…}} parts are expanded in the address; Legado's <a,b,c> page lists and @js:
            // or <js> addresses are not.
            val url = link(source.bookSourceUrl, template(target, null))
            val headers = linkedMapOf("User-Agent" to AppConfig.userAgent)
            source.header?.takeIf { it.isNotBlank() }?.let { headers += GSON.fromJson<Map<String, String>>(it, headerType) }
            option.headers?.forEach { (name, value) ->
                headers[name] = if (name.equals("Cookie", true)) CookieManager.mergeCookies(headers[name], value).orEmpty() else value
            }
            val method = option.method?.uppercase() ?: "GET"
            val body = option.body?.let { if (it.isJsonPrimitive) it.asString else it.toString() }?.let { template(it, null) }
            NativeRuntime.request()
            Debug.log(source.bookSourceUrl, "⇒ $method $url")
            val response = if (option.webView == true) {
                BackstageWebView(url = url, headerMap = headers, javaScript = option.webJs).getStrResponse()
            } else ConcurrentRateLimiter(source).withLimit {
                val type = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value
                    ?: if (body?.trimStart()?.startsWith("{") == true) "application/json" else "application/x-www-form-urlencoded"
                val request = Request.Builder().url(url)
                    .apply { headers.forEach { (name, value) -> header(name, value) } }
                    .method(method, if (method == "GET" || method == "HEAD") null else body.orEmpty().toRequestBody(type.toMediaType()))
                    .build()
                runtime.client.newCall(request).await { reply ->
                    val bytes = reply.body?.bytes() ?: ByteArray(0)
                    val text = String(bytes, option.charset?.let(Charset::forName) ?: reply.body?.contentType()?.charset() ?: Charsets.UTF_8)
                    if (!reply.isSuccessful) throw NativeHttpException(reply.code, url, text)
                    StrResponse(reply.request.url.toString(), text)
                }
            }
            val page = NativeRuntime.Page(response.url, response.body)
            runtime.page = page
            try {
                runtime.pageValidator?.invoke(page)
            } catch (e: Exception) {
                runtime.validationFailure = e
                throw e
            }
            return response
        }

        fun parse(response: StrResponse): Any {
            val body = response.body.trim()
            if (body.startsWith("{") || body.startsWith("[")) runCatching { return JsonParser.parseString(body) }
            return Jsoup.parse(response.body, response.url)
        }

        /** Applies [rule] to [value]: plain parts and <js>/@js: steps in turn, each on the previous result. */
        fun select(value: Any?, rule: String?): Any? {
            // There is no && or || joining of rules, no %% interleaving and no
            // ##regex##replacement tail, all of which Legado's rules allow; such text is read as
            // part of the selector.
            if (rule.isNullOrBlank()) return null
            var result = value
            var start = 0
            for (step in jsStep.findAll(rule)) {
                result = plain(result, rule.substring(start, step.range.first))
                result = js(step.groups[1]?.value ?: step.groupValues[2], result)
                start = step.range.last + 1
            }
            return plain(result, rule.substring(start))
        }

        fun text(value: Any?, rule: String?): String = text(select(value, rule))

        fun items(value: Any?): List<Any?> = when (value) {
            null -> emptyList()
            is JsonArray -> value.toList()
            is List<*> -> value
            else -> listOf(value)
        }

        fun firstLink(base: String, value: Any?, rule: String?): String? =
            link(base, text(items(select(value, rule)).firstOrNull())).ifEmpty { null }

        private fun text(value: Any?): String = when (value) {
            null, is JsonNull -> ""
            is JsonPrimitive -> value.asString
            is JsonArray -> value.joinToString("\n") { text(it) }
            is Element -> value.text()
            is List<*> -> value.joinToString("\n") { text(it) }
            else -> value.toString()
        }.trim()

        private fun plain(value: Any?, part: String): Any? {
            val rule = part.trim()
            return when {
                // A rule with no prefix is taken as a CSS selector; Legado reads such rules in its
                // own default syntax of type.name.index steps joined by @, and treats only @css:
                // rules as CSS.
                rule.isEmpty() -> value
                "{{" in rule -> template(rule, value)
                rule.startsWith("@json:", true) -> jsonPath(value, rule.substring(6))
                rule.startsWith("$.") || rule.startsWith("$[") -> jsonPath(value, rule)
                rule.startsWith("@css:", true) -> css(value, rule.substring(5))
                else -> css(value, rule)
            }
        }

        /** {{…}} parts are rules on [value] when they start with $ or @, scripts otherwise. */
        private fun template(pattern: String, value: Any?): String = templatePart.replace(pattern) { part ->
            val inner = part.groupValues[1].trim()
            text(if (inner.startsWith("$") || inner.startsWith("@")) select(value, inner) else js(inner, value))
        }

        private fun jsonPath(value: Any?, path: String): Any? {
            val json = when (value) {
                is JsonElement -> value
                is String -> runCatching { JsonParser.parseString(value) }.getOrNull()
                else -> null
            } ?: return null
            return JsonPath.using(jsonConfiguration).parse(json).read<Any?>(path.trim())
        }

        private fun css(value: Any?, rule: String): Any? {
            val root = when (value) {
                null -> return null
                is Element -> value
                else -> Jsoup.parse(text(value))
            }
            val at = rule.lastIndexOf('@')
            val selector = if (at >= 0) rule.substring(0, at).trim() else rule
            val found = if (selector.isEmpty()) listOf(root) else root.select(selector)
            if (at < 0) return found.toList()
            return when (val attribute = rule.substring(at + 1).trim()) {
                "text" -> found.map { it.text() }
                "ownText" -> found.map { it.ownText() }
                "html" -> found.map { it.html() }
                else -> found.map { it.attr(attribute) }
            }
        }

        private fun js(code: String, result: Any?): Any? {
            NativeRuntime.scriptAllowed()
            val runtime = NativeRuntime.current()
            val shared = source.getShareScope(runtime.coroutineContext)
            return RhinoContext.use(runtime.coroutineContext) { context ->
                val scope = context.newObject(shared).apply {
                    prototype = shared
                    parentScope = null
                }
                // Scripts see only result, key, page and baseUrl, in a scope with no Java access;
                // Legado also binds java, source, book, cookie and cache, so rules that call
                // java.ajax or the like fail here.
                fun bind(name: String, value: Any?) = ScriptableObject.putProperty(scope, name, toJs(context, scope, value))
                bind("result", result)
                bind("key", key)
                bind("page", page)
                bind("baseUrl", runtime.page?.url ?: source.bookSourceUrl)
                fromJs(context, scope, context.evaluateString(scope, code, source.bookSourceName, 1, null))
            }
        }

        private fun toJs(context: Context, scope: Scriptable, value: Any?): Any? = when (value) {
            null, is JsonNull -> null
            is JsonPrimitive -> if (value.isNumber) value.asDouble else if (value.isBoolean) value.asBoolean else value.asString
            is JsonElement -> org.mozilla.javascript.json.JsonParser(context, scope).parseValue(value.toString())
            is Element -> value.outerHtml()
            is List<*> -> context.newArray(scope, value.map { toJs(context, scope, it) }.toTypedArray())
            else -> value
        }

        private fun fromJs(context: Context, scope: Scriptable, value: Any?): Any? = when (value) {
            null, is Undefined -> null
            is NativeArray -> value.map { fromJs(context, scope, it) }
            is Scriptable -> JsonParser.parseString(NativeJSON.stringify(context, scope, value, null, null).toString())
            else -> Context.toString(value)
        }
    }

    private val jsStep = Regex("<js>([\\s\\S]*?)</js>|@js:([\\s\\S]*)", RegexOption.IGNORE_CASE)
    private val templatePart = Regex("\\{\\{([\\s\\S]*?)\\}\\}")
    private val headerType = object : TypeToken<Map<String, String>>() {}.type
    private val jsonConfiguration = Configuration.builder()
        .jsonProvider(GsonJsonProvider(GSON))
        .mappingProvider(GsonMappingProvider(GSON))
        .options(Option.SUPPRESS_EXCEPTIONS)
        .build()
}
