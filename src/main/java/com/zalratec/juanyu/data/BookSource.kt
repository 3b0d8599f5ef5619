package com.zalratec.juanyu.data

/**
 * Contract for one book provider; all fetches suspend, so callers need a coroutine, but
 * exportState does not.
 */
interface BookSource {
    val id: String
    val name: String

    suspend fun search(keyword: String): List<Book>
    suspend fun getBookDetail(bookId: String): Book
    suspend fun getChapters(bookId: String): List<Chapter>
    suspend fun getChapterContent(bookId: String, chapterId: String): ChapterContent

    /** Opaque source-specific state for a book; empty by default. */
    fun exportState(bookId: String): String = ""
}
