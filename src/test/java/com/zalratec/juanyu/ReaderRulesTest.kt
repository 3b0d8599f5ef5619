/*
 * Checks the reader's rules directly against ReaderViewModel and the reader helpers. Settings and
 * chapter order are normalized and survive a new view model. Larger fonts produce more contiguous
 * pages. PageBreaks, ReaderDocument anchors and readingProgress are checked with worked numbers. A
 * source switch, run against a MowanSite built from temporary JSON, keeps the matched chapter or
 * refuses when there is none.
 */
package com.zalratec.juanyu

import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.data.Chapter
import com.zalratec.juanyu.data.ChapterContent
import com.zalratec.juanyu.data.ReaderSettings
import com.zalratec.juanyu.data.ReadingPosition
import com.zalratec.juanyu.data.readingProgress
import com.zalratec.juanyu.reader.PageBreaks
import com.zalratec.juanyu.reader.ReaderDocument
import com.zalratec.juanyu.reader.ReaderPage
import com.zalratec.juanyu.reader.ReaderPagination
import com.zalratec.juanyu.servers.MowanSite
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Rules the reader rests on: settings, chapter order, pages, anchors, progress; failing loads and source switches. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderRulesTest {
    /**
     * A getter, so every use fetches the application Robolectric currently runs.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun settingsAndChapterOrderAreNormalizedPersistedAndRepaginate() {
        val vm = ReaderViewModel(app)
        // Every field is out of range here. They come back as font 40→30, line height 1→1.4,
        // margin 0→16, theme 9→3 and page mode 3→1.
        vm.updateSettings(ReaderSettings(fontSize = 40f, lineHeight = 1f, margin = 0f, theme = 9, pageMode = 3))
        val clamped = ReaderSettings(fontSize = 30f, lineHeight = 1.4f, margin = 16f, theme = 3, pageMode = 1)
        assertEquals(clamped, vm.settings)
        vm.updateChapterDescending(true)
        // A second view model on the same application reads back both values, so they were stored
        // rather than held only in memory.
        val reopened = ReaderViewModel(app)
        assertEquals(clamped, reopened.settings)
        assertTrue(reopened.chapterDescending)

        // A larger font cuts the same chapter into more pages, each starting where the last ended.
        val content = ChapterContent(Chapter("c", "第一章", 0), List(6) { "山城的雨下了整整九天。".repeat(12) })
        // The same chapter is measured at the same 300×400 size, with only the font size changing.
        val (small, large) = listOf(16f, 30f).map { size ->
            ReaderPagination.measure(content, clamped.copy(fontSize = size), 300, 400, 1f, 1f, 0).also { layout ->
                assertEquals(0, layout.pages.first().start)
                // Together with the zipWithNext check, this shows the pages cover the whole text
                // from offset 0 to its length with no gap or overlap.
                assertEquals(layout.document.text.length, layout.pages.last().end)
                layout.pages.zipWithNext { a, b -> assertEquals(a.end, b.start) }
            }.pages.size
        }
        // The small font must still need at least two pages, and fewer pages than the large font.
        assertTrue("$small < $large", small in 2 until large)
    }

    @Test fun pageBreaksAnchorsAndProgress() {
        // Lines 40px tall: two fit in 90px, so four lines make two pages; a line taller than the
        // page still gets a page of its own; no lines give one empty page.
        val lines = PageBreaks.ranges(intArrayOf(0, 10, 20, 30), intArrayOf(0, 40, 80, 120), intArrayOf(40, 80, 120, 160), 35, 90)
        assertEquals(listOf(ReaderPage(0, 20, 0, 80), ReaderPage(20, 35, 80, 160)), lines)
        // The first line is 100 px tall against a 50 px page, so it takes the page from 0 to 100
        // alone. The next line starts a new page.
        assertEquals(listOf(ReaderPage(0, 5, 0, 100), ReaderPage(5, 9, 100, 120)), PageBreaks.ranges(intArrayOf(0, 5), intArrayOf(0, 100), intArrayOf(100, 120), 9, 50))
        // With no lines there is one page spanning the whole text (0..7) at zero height.
        assertEquals(listOf(ReaderPage(0, 7, 0, 0)), PageBreaks.ranges(IntArray(0), IntArray(0), IntArray(0), 7, 50))
        // An offset before 20, even a negative one, maps to page 0. An offset of 20 or more, even
        // past the end, maps to the last page.
        assertEquals(listOf(0, 0, 1, 1), listOf(-5, 19, 20, 99).map { PageBreaks.pageAt(lines, it) })

        // "T\n" heading, paragraphs at 2 and 5, then the end marker.
        val document = ReaderDocument.from(ChapterContent(Chapter("c", "T", 0), listOf("ab", "cd")))
        // "T\n" takes two characters, so "ab" starts at 2, and "ab\n" ends at 5, where "cd"
        // starts.
        assertEquals(listOf(2, 5), document.starts)
        assertEquals(2, document.headingEnd)
        val anchors = listOf(
            ReadingPosition(textOffset = 4, paragraph = 2), ReadingPosition(textOffset = 999),
            ReadingPosition(paragraph = 2), ReadingPosition(paragraph = 3), ReadingPosition(),
        ).map(document::anchor)
        // textOffset 4 wins over paragraph. 999 is cut to the text length. Paragraph 2 (1-based)
        // maps to 5. Paragraph 3 is past the last one and maps to the end. An empty position maps
        // to 0.
        assertEquals(listOf(4, document.text.length, 5, document.text.length, 0), anchors)
        // A saved paragraph (1-based, as savePagePosition stores it) anchors back at its start.
        assertEquals(listOf(0, 0, 1), listOf(0, 3, 6).map(document::paragraphAt))
        assertEquals(5, document.anchor(ReadingPosition(paragraph = document.paragraphAt(6) + 1)))

        // The expected 0.3125 equals (2 + 5/10) / 8.
        assertEquals(0.3125f, readingProgress(2, 5, 8, 10), 1e-6f)
        // An overshoot gives 1. A negative page and zero totals give 0.
        assertEquals(listOf(1f, 0f, 0f, 0f), listOf(readingProgress(7, 20, 8, 10), readingProgress(0, -3, 8, 10), readingProgress(1, 0, 0, 10), readingProgress(1, 0, 8, 0)))
    }

    @Test fun changingSourceKeepsTheMatchedChapterOrRefusesWithoutOne() {
        // Three pages of the same work: b has the chapters in other places, c has none of them.
        fun book(id: String, vararg titles: String) = """{"id":"$id","name":"雾港灯塔","author":"沈见秋","category":"悬疑","intro":"守塔人","words":"1万字",
            "chapters":[${titles.joinToString(",") { """{"title":"$it","paragraphs":["$id：$it"]}""" }}]}"""
        val data = File.createTempFile("mowan", ".json").apply {
            // a has the two chapters at positions 0 and 1, b has them at 1 and 2 behind 楔子, and c
            // shares no title with them.
            writeText("""{"books":[${book("a", "第一章 退潮", "第二章 缺页")},${book("b", "楔子", "第一章 退潮", "第二章 缺页")},${book("c", "序章", "尾声")}]}""")
        }
        val site = MowanSite(data)
        try {
            readerOnMowan(app as JuanyuApplication, site)
            val vm = ReaderViewModel(app).also { vm -> until { vm.ready } }
            vm.search("雾港灯塔")
            // Waits until no source in the online search batch is still pending.
            until { (vm.searchState as? SearchState.Online)?.batch?.pending == 0 }
            // Each hit is picked by the id at the end of its detail URL.
            val (a, b, c) = listOf("a", "b", "c").map { id -> vm.collected.single { it.detailUrl.endsWith("=$id") } }
            vm.toggleShelf(a.id)
            until { a.id in vm.shelf }
            // Chapter 1 is a's second chapter, 第二章 缺页.
            vm.openBook(a.id, read = true, chapter = 1)
            until { vm.content != null && !vm.loading }

            vm.chooseSource()
            vm.changeSource(b)
            // Switching before the candidates are checked is refused with this message.
            assertEquals("请先完成候选作品核对。", vm.switchMessage)
            // Both candidates are checked against a with the view model's current token.
            runBlocking { validateCandidates(listOf(b, c), vm.alternativeToken, vm, a) }
            assertEquals(setOf(b.id, c.id), vm.checkedAlternatives)
            vm.changeSource(c)
            until { !vm.switching }
            // c has no chapter titled 第二章 缺页, so the switch is refused and the reader stays on a's
            // chapter.
            assertEquals("未能可靠匹配当前章节，请先返回详情选择章节。", vm.switchMessage)
            assertEquals(a.id to "a：第二章 缺页", vm.detail?.id to vm.content?.paragraphs?.single())

            val before = vm.positions.getValue(a.id)
            vm.changeSource(b)
            until { !vm.switching }
            assertNull(vm.switchMessage)
            // b's 第二章 缺页 sits at index 2 behind 楔子, so the match is made by title, not by
            // position.
            assertEquals(b.id to "b：第二章 缺页", vm.detail?.id to vm.content?.paragraphs?.single())
            val after = vm.positions.getValue(b.id)
            // The new position points at b's matched chapter and keeps the progress saved for a.
            assertEquals(listOf(2, vm.content!!.chapter.id, before.progress), listOf(after.chapter, after.chapterId, after.progress))
            // The shelf entry moves from a to b.
            assertTrue(b.id in vm.shelf && a.id !in vm.shelf)
            // The choice is kept: opening the first page again reads the chosen one at the same chapter.
            vm.leaveReader()
            // Opening a again opens b at the chosen chapter.
            vm.openBook(a.id, read = true)
            until { vm.content != null && !vm.loading }
            assertEquals(b.id to "b：第二章 缺页", vm.detail?.id to vm.content?.paragraphs?.single())
        } finally {
            // The site is stopped even when an assertion fails.
            site.stop()
        }
    }
}
