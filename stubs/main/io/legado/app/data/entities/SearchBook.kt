// Stand-in for io.legado.app.data.entities.SearchBook of the Legado engine: one search hit.
package io.legado.app.data.entities

data class SearchBook(
    val bookUrl: String,
    val origin: String,
    val originName: String,
    val name: String,
    val author: String,
    val kind: String? = null,
    val coverUrl: String? = null,
    val intro: String? = null,
    val wordCount: String? = null,
    val type: Int = 0,
    val infoHtml: String? = null,
) {
    /**
     * Unlike Legado's toBook, tocUrl is not copied and stays empty.
     */
    fun toBook() = Book(
        bookUrl = bookUrl,
        origin = origin,
        originName = originName,
        name = name,
        author = author,
        kind = kind,
        coverUrl = coverUrl,
        intro = intro,
        wordCount = wordCount,
        type = type,
        infoHtml = infoHtml,
    )
}
