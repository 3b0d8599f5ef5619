/*
 * Checks that a fetched page describes the requested book and throws BookIdentityException on any
 * title or author mismatch. verify checks the parser's name, the book-name meta tag and the page
 * heading against the expected title, then checks the author. related checks the meta tags and
 * every link that points back to the book or its table of contents.
 */
package com.zalratec.juanyu.source

import org.jsoup.Jsoup

object BookIdentity {
    fun title(value: String) = Works.normalize(value).replace("", "").replace("", "")

    fun author(value: String) =
        Works.normalize(value.substringAfterLast("").substringAfterLast(""))

    /**
     * Both sides go through the same title() step, so the comparison is symmetric.
     */
    fun same(expected: String, observed: String) = title(expected) == title(observed)

    fun verify(expected: String, expectedAuthor: String, parsedName: String, parsedAuthor: String, html: String): String {
        val document = Jsoup.parse(html)
        // Blank candidates and those of 160 or more characters are dropped, so a large heading
        // block is never taken as a title; the parser's name comes first and so has priority.
        val titleCandidates = listOf(
            parsedName,
            document.selectFirst("meta[property=og:novel:book_name],meta[property=og:book_name]")?.attr("content").orEmpty(),
            document.selectFirst(".synopsisArea_detail .title,.book-info h1,[itemprop=name],h1,span.title")?.text().orEmpty()
        ).filter { it.isNotBlank() && it.length < 160 }
        val observed = titleCandidates.firstOrNull()
        // Every remaining candidate must match, not just the first, so a disagreeing meta tag
        // fails even when the parsed name is correct.
        titleCandidates.forEach { if (!same(expected, it)) throw BookIdentityException(expected, it) }
        val pageTitle = document.title().trim()
        // This is the fallback when no candidate survives: the document title must start with the
        // expected title and then either end or continue with a character the next check accepts.
        val exactPageTitle = pageTitle.startsWith(expected) &&
            (pageTitle.length == expected.length || pageTitle[expected.length] in "")
        if (observed == null && !exactPageTitle) throw BookIdentityException(expected, "")
        // Author sources are tried in order: parsed author, then the author meta tag, then the
        // first regex group in the synopsis block.
        val actualAuthor = parsedAuthor.ifBlank {
            document.selectFirst("meta[property=og:novel:author]")?.attr("content").orEmpty()
        }.ifBlank {
            Regex("").find(
                document.selectFirst(".synopsisArea_detail,.book-info")?.text().orEmpty()
            )?.groupValues?.get(1).orEmpty()
        }
        // The author comparison is skipped when either side is blank, so a page with no author
        // never fails here.
        if (actualAuthor.isNotBlank() && expectedAuthor.isNotBlank() &&
            author(actualAuthor) != author(expectedAuthor)
        ) throw BookIdentityException(expectedAuthor, actualAuthor)
        // Returns the first observed candidate, or the expected title when only the page title
        // confirmed it.
        return observed ?: expected
    }

    fun related(
        expected: String,
        html: String,
        bookUrl: String,
        tocUrl: String,
        expectedAuthor: String = ""
    ) {
        // Using bookUrl as the base lets absUrl turn relative hrefs into full URLs for the
        // comparison below.
        val document = Jsoup.parse(html, bookUrl)
        val title = document.selectFirst("meta[property=og:novel:book_name],meta[property=og:book_name]")
            ?.attr("content").orEmpty()
        if (title.isNotBlank() && !same(expected, title)) throw BookIdentityException(expected, title)
        val author = document.selectFirst("meta[property=og:novel:author]")?.attr("content").orEmpty()
        if (author.isNotBlank() && expectedAuthor.isNotBlank() && author(author) != author(expectedAuthor)) {
            throw BookIdentityException(expectedAuthor, author)
        }
        val allowed = setOf(bookUrl.trimEnd(*charArrayOf()), tocUrl.trimEnd(*charArrayOf()))
        // Links pointing back to this book must carry its title or a generic navigation label.
        document.select("a[href]").filter { allowed.contains(it.absUrl("href").trimEnd(*charArrayOf())) }
            .forEach {
                // Blank anchors and the listed navigation labels pass; any other anchor text must
                // match the title.
                val anchor = it.text()
                if (anchor.isNotBlank() &&
                    anchor !in listOf(
                        "", "", "", "", "查看完整目录", "", "", "", "",
                        "", "", "", "", "", "", "", ""
                    ) &&
                    !same(expected, anchor)
                ) throw BookIdentityException(expected, anchor)
            }
    }
}
