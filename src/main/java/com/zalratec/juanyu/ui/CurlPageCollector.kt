/*
 * Maps page-curl indices onto this chapter, whose pages sit from before onward. In-range indices
 * save a position and may prefetch; out-of-range ones clamp back, skipping the chapter switch
 * while blocked is true.
 */
package com.zalratec.juanyu.ui

import androidx.compose.runtime.State

import com.zalratec.juanyu.ReaderViewModel
import com.zalratec.juanyu.data.ChapterContent
import com.zalratec.juanyu.reader.ReaderLayout

import eu.wewox.pagecurl.page.PageCurlState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class CurlPageCollector(
    private val before: Int,
    private val state: PageCurlState,
    private val vm: ReaderViewModel,
    private val content: ChapterContent,
    private val layout: ReaderLayout,
    private val save: (Int, Int) -> Unit,
    private val first: Ref.BooleanRef,
    private val anchor: Int,
    private val blocked: State<Boolean>
) : FlowCollector<Int> {

    // Indices outside this chapter's pages snap back and switch to the neighbouring chapter.
    override suspend fun emit(value: Int) {
        if (value < before) {
            state.snapTo(before)
            if (!blocked.value) vm.switchChapter(content.chapter.index - 1, true) }
        else if (value >= before + layout.pages.size) {
            state.snapTo(before + layout.pages.lastIndex)
            if (!blocked.value) vm.switchChapter(content.chapter.index + 1) }
        else {
            // Example: with before 3, index 5 gives page 2.
            val page = value - before
            // Only the first emission saves anchor rather than the page's start offset.
            save(if (first.element) anchor else layout.pages[page].start, page)
            first.element = false
            // Prefetch fires on the last two pages, e.g. pages 8 and 9 of ten.
            if (page >= layout.pages.lastIndex - 1) vm.prefetchNext() }
    }
}
