/*
 * Splits measured lines into pages by height and maps text offsets back to page indexes.
 */
package com.zalratec.juanyu.reader

/** 按 StaticLayout 行度量分页，page 从行边界切下。 */
object PageBreaks {
    fun ranges(starts: IntArray, tops: IntArray, bottoms: IntArray, textLength: Int, height: Int): List<ReaderPage> {
        // No lines means one page holding the whole text.
        if (starts.isEmpty()) return listOf(ReaderPage(0, textLength, 0, 0))
        val result = mutableListOf<ReaderPage>()
        var first = 0
        while (first < starts.size) {
            var last = first + 1
            // A page always keeps its first line, even one taller than height, so the loop always
            // advances.
            while (last < starts.size && bottoms[last] - tops[first] <= height) last++
            val end = if (last < starts.size) starts[last] else textLength
            result += ReaderPage(starts[first], end, tops[first], bottoms[last - 1])
            first = last
        }
        return result
    }

    fun pageAt(pages: List<ReaderPage>, offset: Int): Int = pages.indexOfLast { it.start <= offset }.coerceAtLeast(0)
}
