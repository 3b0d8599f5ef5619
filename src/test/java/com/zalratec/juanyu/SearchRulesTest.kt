/*
 * Checks the view model's search rules without any screen: blank queries, history order and
 * persistence, cancelling a pending batch, and ignoring results under an old token. It also checks
 * how OnlineSearch reports a failing source beside a working one. Each test that needs a
 * ReaderViewModel builds its own and waits for the startup load through until.
 */
package com.zalratec.juanyu

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.data.BookSource
import com.zalratec.juanyu.data.Chapter
import com.zalratec.juanyu.data.ChapterContent
import com.zalratec.juanyu.data.LocalStore
import com.zalratec.juanyu.source.OnlineSearch
import com.zalratec.juanyu.source.SearchBatch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the 找书 search rests on: query and history, cancelling, stale batches, failing sources. */
@RunWith(RobolectricTestRunner::class)
class SearchRulesTest {
    private val app = ApplicationProvider.getApplicationContext<JuanyuApplication>()

    /**
     * until pumps the main looper, because ready is only set once the startup work has come back
     * to the main thread.
     */
    private fun readyModel() = ReaderViewModel(app).also { vm -> until { vm.ready } }

    @Test fun blankQueryStaysIdleAndHistoryKeepsTheEightNewestDistinct() {
        val vm = readyModel()
        vm.search("   ")
        assertEquals(SearchState.Idle, vm.searchState)
        assertTrue(vm.history.isEmpty())
        (1..9).forEach { vm.search("词$it"); vm.cancelSearch() }
        vm.search("词5"); vm.cancelSearch()
        val expected = listOf("词5", "词9", "词8", "词7", "词6", "词4", "词3", "词2")
        assertEquals(expected, vm.history)
        // A fresh LocalStore reads back the same list, so the history is stored as well as held in
        // the view model.
        assertEquals(expected, LocalStore(app).history())
        vm.clearHistory()
        assertTrue(LocalStore(app).history().isEmpty())
    }

    @Test fun cancelMarksAPendingBatchFinishedAndStaleResultsAreIgnored() {
        val vm = readyModel()
        val found = Book("s1", "旧书", "某人", "", "", 0, sourceId = "x")
        // The batch is set directly, with one book found and two sources still pending.
        vm.searchState = SearchState.Online(SearchBatch(listOf(found), pending = 2))
        vm.cancelSearch()
        // Cancelling sets pending to 0 and marks the batch finished, and it keeps the books
        // already found.
        assertEquals(SearchState.Online(SearchBatch(listOf(found), pending = 0, finished = true)), vm.searchState)
        // A batch started under an older token leaves the state alone.
        val stale = vm.searchToken - 1
        // A runner with no sources, started under a token one below the current one. Idling the
        // looper delivers anything it posted before the state is checked again.
        runBlocking { SearchRunner(emptyList(), "旧书", emptyList(), stale, vm)() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SearchState.Online(SearchBatch(listOf(found), pending = 0, finished = true)), vm.searchState)
    }

    @Test fun aFailingSourceBecomesAFailureLineBesideTheOthersResults() {
        val book = Book("ok-1", "长夜", "某人", "", "", 0, sourceId = "ok")
        val batches = mutableListOf<SearchBatch>()
        runBlocking {
            // The first source throws and the second returns the book; every batch reported is
            // collected.
            OnlineSearch().search(listOf(FixedSource("bad", "坏源") { error("站点无响应") }, FixedSource("ok", "好源") { listOf(book) }), "长夜") {
                batches += it
            }
        }
        // The first batch counts both sources as pending.
        assertEquals(2, batches.first().pending)
        val last = batches.last()
        assertEquals(0, last.pending)
        assertEquals(listOf(book), last.books)
        // The failure is keyed by source id, and its text is the source name, a full-width colon
        // and the error message.
        assertEquals(mapOf("bad" to "坏源：站点无响应"), last.failures)
    }

    /**
     * A BookSource whose search returns whatever the lambda gives; its other calls throw.
     */
    private class FixedSource(override val id: String, override val name: String, val answer: () -> List<Book>) : BookSource {
        override suspend fun search(keyword: String) = answer()
        override suspend fun getBookDetail(bookId: String): Book = error("unused")
        override suspend fun getChapters(bookId: String): List<Chapter> = error("unused")
        override suspend fun getChapterContent(bookId: String, chapterId: String): ChapterContent = error("unused")
    }
}
