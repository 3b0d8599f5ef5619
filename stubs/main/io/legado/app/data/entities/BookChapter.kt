// Stand-in for io.legado.app.data.entities.BookChapter of the Legado engine: one TOC entry.
package io.legado.app.data.entities

data class BookChapter(
    val url: String = "",
    val title: String = "",
    /** Position in the chapter list. */
    val index: Int = 0,
    val bookUrl: String = "",
)
