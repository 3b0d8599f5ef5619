/*
 * Searches up to eight book sources for a keyword, at most three at once, and reports progress
 * through the callback. The callback first gets an empty batch that counts every selected source
 * as pending. After each source finishes, it gets a new batch with that source's books merged in
 * and any error recorded under the source id. The mutex runs merges and callbacks one at a time,
 * so each batch builds on the one before.
 */
package com.zalratec.juanyu.source

import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.data.BookSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout

class OnlineSearch {
    suspend fun search(
        sources: List<BookSource>,
        keyword: String,
        update: suspend (SearchBatch) -> Unit,
    ) = coroutineScope {
        val slots = Semaphore(3)
        val lock = Mutex()
        // Sources past the eighth are dropped, so twelve sources start with pending at 8.
        val selected = sources.take(8)
        var snapshot = SearchBatch(pending = selected.size)
        update(snapshot)
        selected.forEach { source ->
            launch {
                slots.withPermit {
                    var found = emptyList<Book>()
                    var failure: String? = null
                    try {
                        found = withTimeout(10_000L) { source.search(keyword).take(40) }
                    } catch (e: TimeoutCancellationException) {
                        failure = "${source.name}：timeout"
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        failure = "${source.name}：${e.message ?: "搜索失败"}"
                    }
                    lock.withLock {
                        // For duplicate ids, the earlier book is kept, and the merged list is
                        // capped at 240.
                        snapshot = snapshot.copy(
                            books = (snapshot.books + found)
                                .distinctBy(Book::id)
                                .take(240),
                            failures = failure?.let { snapshot.failures + (source.id to it) } ?: snapshot.failures,
                            pending = snapshot.pending - 1,
                        )
                        update(snapshot)
                    }
                }
            }
        }
    }
}
