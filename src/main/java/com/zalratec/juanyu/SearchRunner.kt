/*
 * Runs an online search over the given timed sources. Each batch the search reports is merged with
 * earlier results, remembered in the repository, and published to the model on the main thread as
 * one book per work group.
 */
package com.zalratec.juanyu

import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.source.OnlineSearch
import com.zalratec.juanyu.source.SearchBatch
import com.zalratec.juanyu.source.Works
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SearchRunner(
    private val adapters: List<TimedBookSource>,
    private val keyword: String,
    private val previous: List<Book>,
    private val token: Int,
    private val model: ReaderViewModel,
) {
    suspend operator fun invoke() = OnlineSearch().search(adapters, keyword) { batch ->
        // Merge new results with earlier ones, unique by id, capped at 240 entries.
        val collected = (previous + batch.books)
            .distinctBy { it.id }
            .take(240)
        val groups = Works.aggregate(collected)
        // Only the newest search may update state; older tokens are ignored.
        if (token == model.searchToken) model.repository.remember(collected)
        withContext(Dispatchers.Main.immediate) {
            // Checked again because a newer search may start while this switches to the main
            // thread.
            if (token == model.searchToken) {
                model.collected = collected
                val display = batch.copy(books = groups.values.map { it.first() })
                model.searchState = SearchState.Online(display)
                if (model.choosingSource) model.refreshAlternatives()
            }
        }
    }
}
