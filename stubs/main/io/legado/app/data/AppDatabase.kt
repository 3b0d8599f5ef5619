// Stand-in for the Legado engine's database (io.legado.app.data.appDb): only the chapter table the
// app writes, kept in memory by book URL.
package io.legado.app.data

import io.legado.app.data.entities.BookChapter
import java.util.concurrent.ConcurrentHashMap

val appDb = AppDatabase()

class AppDatabase {
    val bookChapterDao = BookChapterDao()
}

class BookChapterDao {
    private val chapters = ConcurrentHashMap<String, List<BookChapter>>()

    /** Replaces the chapters stored for [bookUrl]. */
    fun setChapterList(bookUrl: String, list: List<BookChapter>) {
        chapters[bookUrl] = list.toList()
    }
}
