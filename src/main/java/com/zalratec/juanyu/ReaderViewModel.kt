/*
 * Holds the Compose-observable state of the reader screens and drives it from coroutines in
 * viewModelScope. Startup loads the catalog and source list, and sets ready. Until then, source
 * edits, shelf changes, search and opening books do nothing. Search runs in batches over the
 * current source pool. Its results feed the alternative-source list used when switching a book to
 * another source. Opening a book and changing chapters load detail, table of contents and content.
 * Three counters (searchToken, generation, alternativeToken) let stale coroutines detect that
 * newer work has replaced them, and reading positions are saved after a short debounce.
 */
package com.zalratec.juanyu

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.data.BookRepository
import com.zalratec.juanyu.data.Chapter
import com.zalratec.juanyu.data.ChapterContent
import com.zalratec.juanyu.data.JsonDiskStore
import com.zalratec.juanyu.data.LocalStore
import com.zalratec.juanyu.data.ReaderSettings
import com.zalratec.juanyu.data.ReadingPosition
import com.zalratec.juanyu.data.readingProgress
import com.zalratec.juanyu.source.BookIdentity
import com.zalratec.juanyu.source.BookIdentityException
import com.zalratec.juanyu.source.BuiltinMowan
import com.zalratec.juanyu.source.CurrentSourcePool
import com.zalratec.juanyu.source.ImportMessages
import com.zalratec.juanyu.source.SafeHttpTransport
import com.zalratec.juanyu.source.SearchBatch
import com.zalratec.juanyu.source.SourceConfig
import com.zalratec.juanyu.source.SourceHealth
import com.zalratec.juanyu.source.SourceImportService
import com.zalratec.juanyu.source.SourceRegistry
import com.zalratec.juanyu.source.Works
import io.legado.app.help.http.NativeHttpException
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class ReaderViewModel(application: Application) : AndroidViewModel(application) {
    private val store = LocalStore(application)
    /**
     * One lazily created JSON store under filesDir/reader_v2 is shared by registry, health,
     * selections and repository, so all of them read and write the same files.
     */
    internal val disk by lazy { JsonDiskStore(File(application.filesDir, "reader_v2")) }
    /**
     * Construction throws ClassCastException unless the Application instance is a
     * JuanyuApplication.
     */
    val network: SafeHttpTransport = (application as JuanyuApplication).network
    // The newest complete built-in pool directory, if there is one.
    internal val registry: SourceRegistry by lazy {
        // listFiles may return null, which leaves latest null. Among matching directories the
        // latest lastModified wins, e.g. builtin-a at 100 and builtin-b at 200 gives builtin-b.
        val latest = application.filesDir.listFiles()
            ?.filter {
                it.isDirectory && it.name.startsWith("builtin-") && !it.name.endsWith(".tmp") &&
                    File(it, "index.json").exists()
            }
            ?.maxByOrNull { it.lastModified() }
        // applyPool forces poolSources, so the first use of registry also reads and parses the
        // bundled asset.
        SourceRegistry(disk, latest).apply { applyPool(poolSources) }
    }
    internal val health by lazy { SourceHealth(disk) }
    /**
     * Incremented by cancelSearch and by every runBatch; a batch keeps its own value and acts on
     * results only while the two still match.
     */
    internal var searchToken = 0
    /**
     * Ids of sources already queried for the current query, in insertion order; cleared by search
     * and capped at 21 by loadMore and runBatch.
     */
    internal val attempted = linkedSetOf<String>()
    /**
     * Results gathered for the current query; reset by search, passed to SearchRunner as the
     * previous results and filtered by refreshAlternatives.
     */
    internal var collected = emptyList<Book>()

    var moreAvailable by mutableStateOf(false)
        private set
    var permissionPrompt by mutableStateOf(false)
        private set
    var alternatives by mutableStateOf<List<Book>>(emptyList())
        private set
    var choosingSource by mutableStateOf(false)
        private set
    var switching by mutableStateOf(false)
        private set
    var switchMessage by mutableStateOf<String?>(null)
        private set
    var ready by mutableStateOf(false)
        private set
    var startupError by mutableStateOf<String?>(null)
        private set
    var catalog by mutableStateOf<List<Book>>(emptyList())
        private set
    var shelf by mutableStateOf(store.shelf())
        private set
    var lastBook by mutableStateOf(store.lastBook())
        private set
    var positions by mutableStateOf<Map<String, ReadingPosition>>(emptyMap())
        private set
    var settings by mutableStateOf(store.settings())
        private set
    var chapterDescending by mutableStateOf(store.chapterDescending())
        private set
    var appearance by mutableStateOf(store.appearance())
        private set
    var grid by mutableStateOf(store.grid())
        private set
    var history by mutableStateOf(store.history())
        private set

    var sources by mutableStateOf<List<SourceConfig>>(emptyList())
        private set
    var sourceBusy by mutableStateOf(false)
        private set
    var sourceMessage by mutableStateOf<String?>(null)
        private set
    var sourceProgress by mutableStateOf("正在检查书源…")
        private set
    var canRetrySourceImport by mutableStateOf(false)
        private set


    var demoMode by mutableStateOf(false)
        private set
    var query by mutableStateOf("")
    var searchState by mutableStateOf<SearchState>(SearchState.Idle)
        internal set
    var detail by mutableStateOf<Book?>(null)
        private set
    var chapters by mutableStateOf<List<Chapter>>(emptyList())
        private set
    var content by mutableStateOf<ChapterContent?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var shelfError by mutableStateOf<String?>(null)
        private set
    var accessCandidates by mutableStateOf<List<SourceConfig>>(emptyList())
        private set
    var checkedAlternatives by mutableStateOf(setOf<String>())
        internal set
    var failedAlternatives by mutableStateOf(setOf<String>())
        internal set
    var pageEntryAtEnd by mutableStateOf(false)
        private set
    var nextPreview by mutableStateOf<ChapterContent?>(null)
        private set

    /**
     * A plain field rather than Compose state, so changing it alone does not recompose the UI; it
     * is recomputed by each openBook.
     */
    var canChangeSource = false
        private set
    private var loadJob: Job? = null
    private var alternativesJob: Job? = null
    private var prefetchJob: Job? = null
    private var searchJob: Job? = null
    /**
     * Set by chooseSource and cleared by closeSources; read outside this class, so it stays
     * internal.
     */
    internal var autoSwitch = false
    /**
     * Whether the last openBook asked for reading; changeSource uses it to demand a chapter match
     * and retryLoad to choose between reloading a chapter and reopening the book.
     */
    private var reading = false
    private var openedId: String? = null
    private var requestedIndex: Int? = null
    /**
     * Bumped by openBook, switchChapter and leaveReader; a load coroutine writes state and clears
     * loading only while its captured value is still current.
     */
    private var generation = 0
    /**
     * Bumped by chooseSource and closeSources so validation started for an earlier choice can be
     * ignored.
     */
    internal var alternativeToken = 0
    /**
     * The last import text and its linkOnly flag, kept so retrySourceImport can repeat the call
     * exactly.
     */
    private var lastSourceImport: Pair<String, Boolean>? = null

    /**
     * A single built-in source parsed from a bundled asset on first access; read or parse errors
     * surface wherever it is first used.
     */
    private val poolSources: List<SourceConfig> by lazy {
        listOf(BuiltinMowan.load(application.assets.open("test-sources/mowan.json").use { it.readBytes() }))
    }

    /**
     * Maps a work key to the book id chosen for it; an empty object stands in when nothing is
     * stored.
     */
    internal val selections by lazy { disk.read("source_choices") ?: JSONObject() }
    internal val repository by lazy {
        BookRepository(disk, registry, network)
    }

    init {
        // Catalog and sources load one after the other on IO. Any exception leaves ready false and
        // shows startupError instead, whose text states that the original files were not cleared.
        viewModelScope.launch {
            try {
                catalog = withContext(Dispatchers.IO) { InitialBooksLoader(this@ReaderViewModel)() }
                sources = withContext(Dispatchers.IO) { SourceListLoader(this@ReaderViewModel)() }
                // Positions are preloaded only for catalog ids; other ids fall back to
                // store.position when read.
                positions = catalog.associate { it.id to store.position(it.id) }
                ready = true
            } catch (e: Exception) {
                startupError = "本机记录加载失败：${e.message}（未清除原文件）"
            }
        }
    }

    /**
     * Holds the latest unsaved position until flushPosition writes it; positionJob is the debounce
     * timer and lastRecentWrite throttles markRead.
     */
    private var pendingPosition: Pair<String, ReadingPosition>? = null
    private var positionJob: Job? = null
    private var lastRecentWrite = 0L

    internal fun searchSources(): List<SourceConfig> = CurrentSourcePool.select(sources, poolSources)

    /**
     * Replaces any entry with the same id and moves the book to the end, e.g. [a, b, c] with a new
     * b gives [a, c, b].
     */
    private fun upsert(book: Book) { catalog = catalog.filterNot { it.id == book.id } + book }

    /**
     * The call is remembered for retry before work starts. An http or https prefix, or linkOnly,
     * changes only the progress text shown.
     */
    fun importSources(text: String, linkOnly: Boolean = false) {
        if (!ready || sourceBusy) return
        lastSourceImport = text to linkOnly
        canRetrySourceImport = false
        sourceProgress = if (linkOnly || text.trim().startsWith("https://", true) || text.trim().startsWith("http://", true)) {
            "正在下载并检查书源…"
        } else "正在检查书源…"
        sourceOperation(retryImport = true) {
            // Failures and incompatible sources are logged one by one, and the summary text
            // becomes sourceMessage.
            val report = SourceImportService(registry, network).`import`(text, linkOnly)
            report.failures.forEach { Log.w("NovelNextImport", it) }
            report.sources.filterNot { it.compatible }.forEach {
                Log.w("NovelNextImport", "${it.name}: ${it.problems.joinToString()}")
            }
            ImportMessages.summary(report)
        }
    }

    /**
     * Does nothing when no import has been attempted yet.
     */
    fun retrySourceImport() {
        val (text, linkOnly) = lastSourceImport ?: return
        importSources(text, linkOnly)
    }

    fun setSourceEnabled(id: String, enabled: Boolean) {
        sourceOperation { registry.enable(id, enabled); "书源状态已保存" }
    }

    fun allowSourceScripts(id: String, allowed: Boolean) {
        sourceOperation {
            registry.allowScripts(id, allowed)
            if (allowed) "已允许此源执行受限 Rhino 脚本；WebView 与本地文件接口未开放" else "此源脚本授权已撤销"
        }
    }

    fun deleteSource(id: String) {
        sourceOperation { registry.delete(id); "书源已删除。收藏与已读章节缓存仍保留。" }
    }

    /**
     * Cancels any search first, because the source list it reads is about to change. sourceBusy
     * rejects overlapping calls. The operation runs on IO and the list is re-read afterwards.
     * Cancellation is rethrown. Other failures become sourceMessage, and retry is offered only
     * when the caller was an import. busy is always cleared.
     */
    private fun sourceOperation(retryImport: Boolean = false, operation: suspend () -> String) {
        if (!ready || sourceBusy) return
        cancelSearch()
        sourceBusy = true; sourceMessage = null; canRetrySourceImport = false
        viewModelScope.launch {
            try {
                sourceMessage = withContext(Dispatchers.IO) { operation() }
                sources = registry.list()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("NovelNextImport", "书源操作失败", e)
                sourceMessage = ImportMessages.failure(e)
                canRetrySourceImport = retryImport
            } finally {
                sourceBusy = false
            }
        }
    }

    fun showSourceMessage(message: String) {
        canRetrySourceImport = false
        sourceMessage = message
    }
    fun dismissSourceMessage() { sourceMessage = null }

    /**
     * Unknown ids are ignored. Removal is immediate. Adding first saves the book on IO through
     * ShelfSaver, and only on success updates catalog, shelf and storage; a failure sets
     * shelfError and leaves the shelf unchanged.
     */
    fun toggleShelf(id: String) {
        if (!ready) return
        val book = repository.known(id) ?: return
        if (id in shelf) {
            shelf -= id
            store.saveShelf(shelf)
        } else viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { ShelfSaver(this@ReaderViewModel, book).save() }
                upsert(book)
                shelf += id
                store.saveShelf(shelf)
                shelfError = null
            } catch (e: Exception) {
                shelfError = "加入书架失败：${e.message}"
            }
        }
    }
    fun setGridMode(value: Boolean) { grid = value; store.saveGrid(value) }
    /**
     * The normalized copy is both shown and stored, so the two never differ.
     */
    fun updateSettings(value: ReaderSettings) { settings = value.normalized(); store.saveSettings(settings) }
    fun updateChapterDescending(value: Boolean) { chapterDescending = value; store.saveChapterDescending(value) }
    fun updateAppearance(value: Int) { appearance = value; store.saveAppearance(value) }
    fun clearHistory() { history = emptyList(); store.saveHistory(history) }
    fun setDemo(value: Boolean) { cancelSearch(); demoMode = value; searchState = SearchState.Idle }

    /**
     * The token bump makes a running batch ignore its own results. An online batch still pending
     * keeps its results but is marked finished with nothing pending, and a plain Loading state
     * returns to Idle.
     */
    fun cancelSearch() {
        searchToken++
        searchJob?.cancel(); searchJob = null
        val current = searchState
        if (current is SearchState.Online && current.batch.pending > 0) searchState = SearchState.Online(current.batch.copy(pending = 0, finished = true))
        else if (searchState == SearchState.Loading) searchState = SearchState.Idle
    }

    /**
     * The query is trimmed and cut to 200 characters. History keeps the newest first without
     * duplicates and holds at most 8 entries, e.g. [b, a] searching a gives [a, b]. A blank query
     * only resets to Idle.
     */
    fun search(keyword: String = query, simulateFailure: Boolean = false) {
        if (!ready) return
        cancelSearch()
        query = keyword.trim().take(200); attempted.clear(); collected = emptyList()
        if (query.isBlank()) { searchState = SearchState.Idle; return }
        history = (listOf(query) + history).distinct().take(8)
        store.saveHistory(history)
        val anySourceRunnable = searchSources().any { it.scriptsAllowed || !it.requiresScript }
        // When every source in the pool needs scripts that are not allowed, the permission prompt
        // replaces the search.
        if (!anySourceRunnable) { requestAccess(); searchState = SearchState.Idle; return }
        runBatch()
    }

    fun loadMore() {
        // Ignored while a batch is running or once 21 sources have been tried for this query.
        if (searchJob?.isActive == true || attempted.size >= 21) return
        val canReplenish = CurrentSourcePool.select(sources, poolSources)
            .any { (it.scriptsAllowed || !it.requiresScript) && it.id !in attempted }
        // If no runnable, untried source remains, the user is asked to allow scripts instead.
        if (!canReplenish) requestAccess() else runBatch()
    }

    /**
     * Each batch takes a new token, so SearchRunner and the failure branch can ignore batches
     * superseded by cancelSearch or a newer batch.
     */
    private fun runBatch() {
        val token = ++searchToken
        val keyword = query
        // Earlier results are grouped by work and the first of each group is shown at once, with
        // one batch marked pending.
        val existing = Works.aggregate(collected).values.map { it.first() }
        searchState = SearchState.Online(SearchBatch(existing, pending = 1))
        searchJob = viewModelScope.launch {
            try {
                val candidates = withContext(Dispatchers.IO) {
                    // Up to ten enabled, searchable, runnable sources that have not yet been tried
                    // for this query.
                    CurrentSourcePool.select(sources, poolSources).filter {
                        it.enabled && it.searchable && (it.scriptsAllowed || !it.requiresScript) && it.id !in attempted
                    }.take(10)
                }
                // Marked as tried before the search runs, so a failing batch is not picked again
                // by loadMore.
                attempted += candidates.map { it.id }
                moreAvailable = attempted.size < 21 && CurrentSourcePool.select(sources, poolSources)
                    .any { (it.scriptsAllowed || !it.requiresScript) && it.id !in attempted }
                val adapters = withContext(Dispatchers.IO) { SourceAdapters(candidates, this@ReaderViewModel).build() }
                val previous = collected
                // Search memory is trimmed only before the first batch of a query.
                if (previous.isEmpty()) withContext(Dispatchers.IO) { SearchMemoryTrimmer(this@ReaderViewModel)() }
                withContext(Dispatchers.IO) { SearchRunner(adapters, keyword, previous, token, this@ReaderViewModel)() }
                // Chains another batch while this one is current, fewer than three results are
                // collected, fewer than 16 sources are tried, this batch had sources and more
                // remain. With one result after 10 sources, a second batch raises the count to 20
                // and chaining stops.
                if (token == searchToken && collected.size < 3 && attempted.size < 16 && candidates.isNotEmpty() && moreAvailable) runBatch()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("NovelNextSearch", "batch failed", e)
                // A failure from a batch that has been replaced or cancelled does not overwrite
                // the newer state.
                if (token == searchToken) {
                    searchState = SearchState.Failure("暂时没有找到结果，可以换个关键词试试。")
                }
            }
        }
    }

    /**
     * Offers at most five enabled, searchable sources that need scripts and lack permission.
     */
    fun requestAccess() {
        accessCandidates = searchSources().filter { it.enabled && it.searchable && it.requiresScript && !it.scriptsAllowed }.take(5)
        permissionPrompt = true
    }

    fun dismissAccess() { permissionPrompt = false }

    /**
     * After AccessGranter runs on IO, the source list is re-read and the current query searched
     * again; a failure to save ends in a Failure state.
     */
    fun grantAccess() {
        permissionPrompt = false
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { AccessGranter(this@ReaderViewModel)() }
                sources = registry.list()
                search(query, simulateFailure = false)
            } catch (e: Exception) {
                searchState = SearchState.Failure("内容访问授权未能保存，请重试。")
            }
        }
    }

    /**
     * Keeps results of the same work from other sources, without duplicate ids, at most 20, then
     * starts validating them.
     */
    internal fun refreshAlternatives() {
        val current = detail ?: return
        alternatives = collected
            .filter { Works.key(it) == Works.key(current) && it.sourceId != current.sourceId }
            .distinctBy { it.id }
            .take(20)
        validateAlternatives()
    }

    /**
     * Runs only while the chooser is open and no validation job is active. It checks up to five
     * unchecked candidates per round, under the token captured now.
     */
    private fun validateAlternatives() {
        if (!choosingSource || alternativesJob?.isActive == true) return
        val current = detail ?: return
        val token = alternativeToken
        alternatives.filter { it.id !in checkedAlternatives && it.id !in failedAlternatives }
            .take(5)
            .takeIf { it.isNotEmpty() }
            ?.let { candidates ->
                alternativesJob = viewModelScope.launch {
                    validateCandidates(candidates, token, this@ReaderViewModel, current)
                }
            }
    }

    /**
     * Resets earlier checks and invalidates running validation; if the collected results hold no
     * alternative, it searches for more.
     */
    fun chooseSource(automatic: Boolean = false) {
        choosingSource = true
        switchMessage = null
        autoSwitch = automatic
        alternativeToken += 1
        alternativesJob?.cancel()
        alternativesJob = null
        checkedAlternatives = emptySet()
        failedAlternatives = emptySet()
        refreshAlternatives()
        if (alternatives.isEmpty()) findAlternatives()
    }

    fun findAlternatives() {
        val current = detail ?: return

        // A new title starts a fresh search; the same title only asks more sources.
        if (query != current.title) search(current.title, simulateFailure = false) else loadMore()
    }

    /**
     * A running switch is cancelled only when one is in progress; search and validation are always
     * stopped.
     */
    fun closeSources() {
        alternativeToken += 1
        autoSwitch = false
        if (switching) loadJob?.cancel()
        choosingSource = false
        cancelSearch()
        alternativesJob?.cancel()
    }

    /**
     * A target must have passed validation first. switching is set before the detail check, so
     * that early return must reset it itself.
     */
    fun changeSource(target: Book) {
        if (switching) return
        switching = true
        switchMessage = null
        val old = detail ?: run { switching = false; return }
        if (target.id !in checkedAlternatives) { switching = false; switchMessage = "请先完成候选作品核对。"; return }
        val chapter = content?.chapter
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                repository.remember(listOf(target))
                val nextBook = repository.detail(target.id, true)
                val nextChapters = repository.chapters(target.id, true)
                // Title and normalized author must agree; otherwise the thrown exception becomes
                // switchMessage and nothing is committed.
                check(BookIdentity.same(old.title, nextBook.title) && BookIdentity.author(old.author) == BookIdentity.author(nextBook.author)) { "候选作品身份不一致" }
                val match = chapter?.let { Works.matchChapter(it, nextChapters) }
                // While reading, a switch without a reliable chapter match stops here; the old
                // book, chapters and position stay unchanged.
                if (reading && match == null) {
                    switchMessage = "未能可靠匹配当前章节，请先返回详情选择章节。"
                    return@launch
                }
                // Not reading means match may be null and no content is fetched.
                val nextContent = if (reading) repository.content(target.id, nextChapters.first { it.index == match }) else null
                val oldPosition = positions[old.id] ?: store.position(old.id)
                match?.let { number ->
                    val matchedChapter = nextChapters.first { it.index == number }
                    // The old position carries over with the matched chapter number, its next two
                    // fields set to zero and the new source's chapter id.
                    savePosition(nextBook.id, oldPosition.copy(number, 0, 0, chapterId = matchedChapter.id))
                }
                withContext(Dispatchers.IO) { SourceChoiceSaver(this@ReaderViewModel, old, nextBook)() }
                // After the last suspension, so a failed or cancelled switch leaves the shelf as it was.
                if (old.id in shelf) {
                    repository.saveBook(nextBook)
                    shelf = shelf - old.id + nextBook.id
                    store.saveShelf(shelf)
                }
                // All visible state is replaced together at the end, so a failure before this
                // point leaves the old book shown.
                detail = nextBook; chapters = nextChapters; content = nextContent; openedId = nextBook.id; upsert(nextBook)
                lastBook = nextBook.id
                choosingSource = false
                error = null
                loading = false
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { Log.w("NovelNextSwitch", "switch failed", e); switchMessage = "暂时无法使用这个来源，已保留原来的阅读位置。" }
            finally { switching = false }
        }
    }

    /**
     * A requested id is redirected to the book saved for its work key, e.g. id X of work k opens Y
     * when selections maps k to Y, and X when k is absent.
     */
    fun openBook(requestedId: String, read: Boolean = false, chapter: Int? = null) {
        if (!ready) return
        val remembered = repository.known(requestedId)
        val id = remembered?.let { selections.optString(Works.key(it), requestedId) } ?: requestedId
        // Any pending position of the previous book is written before state is replaced.
        loadJob?.cancel(); prefetchJob?.cancel(); nextPreview = null; pageEntryAtEnd = false; flushPosition()
        generation++
        val token = generation
        openedId = id; reading = read; requestedIndex = chapter
        // The cached book, if known, is shown at once while fresh detail loads.
        loading = true; error = null; detail = repository.known(id); content = null; chapters = emptyList()
        // Only online books have other sources to switch to.
        canChangeSource = detail.let { it != null && it.sourceId != "novelnext.original" }
        loadJob = viewModelScope.launch {
            // Records which step failed, for the log line written on failure.
            var phase = "detail"
            try {
                val nextDetail = repository.detail(id, read)
                if (token == generation) {
                    phase = "toc"
                    val nextChapters = repository.chapters(id, read)
                    // Checked again after the second suspension, since another openBook may have
                    // started during either fetch.
                    if (token != generation) return@launch
                    upsert(nextDetail); detail = nextDetail; chapters = nextChapters
                    if (read) {
                        val saved = positions[id] ?: store.position(id)
                        // A saved stable chapter id is looked up in the new list; an explicit
                        // chapter wins, then that lookup, then the stored chapter number.
                        val savedIndex = saved.chapterId.takeIf { it.isNotBlank() }?.let { stableId ->
                            chapters.indexOfFirst { it.id == stableId }.takeIf { it >= 0 }
                        }
                        phase = "content"
                        loadChapter(id, chapter ?: savedIndex ?: saved.chapter)
                    }
                }
            }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                if (token == generation) {
                    logLoadFailure(phase, id, e)
                    error = e.message ?: "内容加载失败"
                    // An identity mismatch opens the source chooser automatically when the book
                    // can change source.
                    if (e is BookIdentityException && canChangeSource) chooseSource(automatic = true)
                }
            }
            finally { if (token == generation) loading = false }
        }
    }

    /**
     * Throws when there are no chapters. The index is clamped, e.g. 250 on a 200-chapter list
     * loads 199 and -3 loads 0. The position is saved only when the chapter number or a stored
     * chapter id differs.
     */
    private suspend fun loadChapter(id: String, index: Int) {
        require(chapters.isNotEmpty()) { "没有可阅读章节" }
        val target = chapters[index.coerceIn(chapters.indices)]
        requestedIndex = target.index
        content = repository.content(id, target)
        val old = positions[id] ?: store.position(id)
        lastBook = id
        if (old.chapter != target.index || (old.chapterId.isNotBlank() && old.chapterId != target.id)) {
            savePosition(id, ReadingPosition(target.index, 0, 0, readingProgress(target.index, 0, chapters.size, 1), target.id))
        }
    }

    fun consumePageEntry() { pageEntryAtEnd = false }

    /**
     * Bumping generation stops still-running loads from clearing loading or writing results later.
     */
    fun leaveReader() {
        flushPosition()
        loadJob?.cancel(); prefetchJob?.cancel(); generation++
        loading = false
    }

    /**
     * The next chapter is taken by list position after the current chapter's index. It is skipped
     * when already previewed or a prefetch is running; a ten-second timeout is swallowed, but
     * other cancellation is rethrown.
     */
    fun prefetchNext() {
        val id = detail?.id ?: return
        val current = content?.chapter ?: return
        val next = chapters.getOrNull(current.index + 1) ?: return
        if (nextPreview?.chapter?.id == next.id || prefetchJob?.isActive == true) return
        prefetchJob = viewModelScope.launch {
            try { nextPreview = withTimeout(10_000) { prefetchChapter(id, next) } }
            catch (e: CancellationException) { if (e !is TimeoutCancellationException) throw e }
            catch (_: Exception) { Log.d("NovelNextPrefetch", "prefetch unavailable") }
        }
    }

    private suspend fun prefetchChapter(id: String, next: Chapter): ChapterContent = ChapterPrefetcher(this, id, next)()

    /**
     * Ignored while loading or for an index outside the list; atEnd is kept in pageEntryAtEnd
     * until consumePageEntry clears it.
     */
    fun switchChapter(index: Int, atEnd: Boolean = false) {
        val id = detail?.id ?: return
        if (loading || index !in chapters.indices) return
        loadJob?.cancel()
        generation++
        val token = generation
        loading = true; error = null
        requestedIndex = index
        pageEntryAtEnd = atEnd
        loadJob = viewModelScope.launch {
            try {
                // Wait for a running prefetch before loading the chapter.
                prefetchJob?.join()
                loadChapter(id, index)
            }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { logLoadFailure("content", id, e); error = "这一章暂时没能加载出来" }
            finally { if (token == generation) loading = false }
        }
    }

    private fun logLoadFailure(phase: String, id: String, error: Exception) {
        // status and url are logged as null when the error is not an HTTP failure.
        val httpError = error as? NativeHttpException
        Log.w(
            "NovelNextLoad",
            "stage=$phase book=$id status=${httpError?.statusCode} url=${httpError?.requestUrl}",
            error
        )
        // An identity mismatch is recorded against the book's source on IO with a count of 0.
        if (error is BookIdentityException) repository.known(id)?.let { book ->
            viewModelScope.launch(Dispatchers.IO) {
                health.record(book.sourceId, 0, "CONTENT_IDENTITY_MISMATCH")
            }
        }
    }

    /**
     * With chapters loaded while reading, only the requested chapter is retried; otherwise the
     * whole book is reopened.
     */
    fun retryLoad() {
        val id = openedId ?: return
        val retryChapter = requestedIndex
        if (reading && chapters.isNotEmpty() && retryChapter != null) switchChapter(retryChapter) else openBook(id, reading, requestedIndex)
    }
    /**
     * The in-memory map updates at once, but storage waits 600 ms after the last call, e.g. saves
     * at 0, 200 and 400 ms give one write near 1000 ms.
     */
    fun savePosition(id: String, position: ReadingPosition) {
        positions = positions + (id to position); lastBook = id
        pendingPosition = id to position
        positionJob?.cancel()
        positionJob = viewModelScope.launch { delay(600); flushPosition() }
    }

    /**
     * pending is cleared before writing, so a second call with nothing new does nothing.
     */
    fun flushPosition() {
        val pending = pendingPosition ?: return
        pendingPosition = null
        store.savePosition(pending.first, pending.second)
        val now = System.currentTimeMillis()
        // The recent-read record is written at most once every five seconds.
        if (now - lastRecentWrite > 5_000) {
            lastRecentWrite = now
            viewModelScope.launch(Dispatchers.IO) {
                try { repository.markRead(pending.first, now) }
                catch (e: Exception) { Log.w("NovelNextProgress", "recent write failed", e) }
            }
        }
    }
}
