/*
 * Enumerates the states a search can be in: idle, loading, a list of books, an online batch, or a
 * failure message.
 */
package com.zalratec.juanyu

import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.source.SearchBatch

sealed interface SearchState {
    data object Idle : SearchState
    data object Loading : SearchState
    data class Results(val books: List<Book>) : SearchState
    data class Online(val batch: SearchBatch) : SearchState
    data class Failure(val message: String) : SearchState
}
