/*
 * Lays out one chapter as fixed-height pages and shows them either as curling sheets or as a
 * vertically scrolling list, saving the reading place as pages change. PagedReadingPane measures
 * the chapter for the available size and picks a starting character offset, either from the saved
 * position or from the start of the last page. It passes that anchor and a save callback to
 * CurlPages or ScrollPages, depending on settings.pageMode. Both modes map the anchor to a page
 * with PageBreaks.pageAt, draw pages through PageBody from the one shared text layout, and report
 * (offset, page) pairs through the callback.
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalratec.juanyu.ReaderViewModel
import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.data.ChapterContent
import com.zalratec.juanyu.data.ReadingPosition
import com.zalratec.juanyu.reader.PageBreaks
import com.zalratec.juanyu.reader.ReaderLayout
import eu.wewox.pagecurl.config.rememberPageCurlConfig
import eu.wewox.pagecurl.page.PageCurl
import eu.wewox.pagecurl.page.PageCurlState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Draws nothing when vm.detail is null, and draws nothing until the chapter has been measured.
 */
@Composable
fun PagedReadingPane(
    vm: ReaderViewModel,
    content: ChapterContent,
    toggle: () -> Unit,
) {
    val book = vm.detail ?: return
    val s = vm.settings
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Reserve room for the page header, footer and body padding.
        val pageW = with(density) { (maxWidth - (s.margin * 2).dp).roundToPx() }.coerceAtLeast(1)
        // The 144 dp matches PageSheet's vertical chrome: a 56 dp header, a 48 dp footer and 20 dp
        // of body padding above and below (56 + 48 + 40). The margin subtracted from the width
        // matches the body's horizontal padding.
        val pageH = with(density) { (maxHeight - 144.dp).roundToPx() }.coerceAtLeast(1)
        // Measuring restarts whenever the content, settings, size or density change. The value
        // stays null until it finishes, so the early return below shows an empty box meanwhile.
        val layout by produceState<ReaderLayout?>(null, content, s, pageW, pageH, density) {
            produceMeasuredLayout(content, s, pageW, pageH, density)
        }
        val measured = layout ?: return@BoxWithConstraints
        // Keying on the layout and the mode discards the remembered anchor and page state, so a
        // re-measure or a mode switch starts again from the saved position.
        key(measured, s.pageMode) {
            // A saved position is used only if it names this chapter by id, or has a blank id and
            // the same chapter index. Otherwise a position built from just the chapter index is
            // used.
            val chapterPosition = vm.positions[book.id]?.takeIf { position ->
                position.chapterId == content.chapter.id ||
                    (position.chapterId.isBlank() && position.chapter == content.chapter.index)
            } ?: ReadingPosition(chapter = content.chapter.index)
            val anchorOffset = remember {
                if (vm.pageEntryAtEnd) measured.pages.last().start
                else measured.document.anchor(chapterPosition)
            }
            // The anchor above has used the entry request, so it is cleared once.
            LaunchedEffect(Unit) { consumeEntry(vm) }
            // Mode 0 selects the curl view; any other value selects the scrolling view.
            if (s.pageMode == 0) {
                CurlPages(vm, book, content, measured, anchorOffset, toggle, CurlPaneSaveCallback(vm, book, content, measured))
            } else {
                ScrollPages(vm, book, content, measured, anchorOffset, toggle, ScrollPaneSaveCallback(vm, book, content, measured))
            }
        }
    }
}

/** Saves offset, a character offset in measured's text, and the page it falls on. */
internal fun savePagePosition(
    vm: ReaderViewModel,
    book: Book,
    content: ChapterContent,
    measured: ReaderLayout,
    offset: Int,
    pageGuess: Int,
) {
    // Saves are dropped once the view model shows a different book or chapter, so a late callback
    // cannot overwrite the new chapter's position.
    if (vm.detail?.id == book.id && vm.content?.chapter?.id == content.chapter.id) {
        val clamped = offset.coerceIn(0, measured.document.text.length)
        // Progress is chapter index plus the fraction read, divided by the chapter count. For
        // example, index 2 at offset 500 of 1000 characters gives 2.5, which is 0.25 of 10
        // chapters.
        val global = content.chapter.index + clamped.toFloat() / measured.document.text.length.coerceAtLeast(1)
        val progress = (global / vm.chapters.size.coerceAtLeast(1)).coerceIn(0f, 1f)
        vm.savePosition(
            book.id,
            ReadingPosition(
                chapter = content.chapter.index,
                paragraph = measured.document.paragraphAt(clamped) + 1,
                offset = 0,
                progress = progress,
                chapterId = content.chapter.id,
                textOffset = clamped,
                page = pageGuess,
            ),
        )
    }
}

/**
 * Draws one page by clipping the shared text layout to the page's vertical span.
 */
@Composable
private fun PageBody(layout: ReaderLayout, page: Int, modifier: Modifier) {
    val record = layout.pages[page]
    Canvas(modifier) {
        val canvas = drawContext.canvas.nativeCanvas
        // Saving and restoring keeps the clip and the translation from leaking into later drawing
        // on the same canvas.
        val saveCount = canvas.save()
        canvas.clipRect(0f, 0f, size.width, (record.bottom - record.top).toFloat())
        // For a page with top 1200 and bottom 2400, the clip is 1200 px tall and the layout is
        // shifted up 1200 px, so the line at y=1200 lands at the top of the page.
        canvas.translate(0f, -record.top.toFloat())
        layout.layout.draw(canvas)
        canvas.restoreToCount(saveCount)
    }
}

/**
 * Builds a full curl page: a title header, the page body filling the remaining height, and a
 * footer with one-based chapter and page counters.
 */
@Composable
private fun PageSheet(
    vm: ReaderViewModel,
    book: Book,
    content: ChapterContent,
    layout: ReaderLayout,
    page: Int,
) {
    val s = vm.settings
    val bg = PaperColors[s.theme]
    val ink = PaperInk[s.theme]
    Column(Modifier.fillMaxSize().background(bg)) {
        Text(
            book.title,
            Modifier.fillMaxWidth().height(56.dp).padding(start = s.margin.dp, top = 30.dp),
            color = ink.copy(0.45f), fontSize = 11.sp,
        )
        PageBody(
            layout, page,
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = s.margin.dp, vertical = 20.dp),
        )
        Row(
            Modifier.fillMaxWidth().height(48.dp).padding(horizontal = s.margin.dp, vertical = 16.dp),
        ) {
            Text(
                "${content.chapter.index + 1} / ${vm.chapters.size} 章",
                Modifier.weight(1f), color = ink.copy(0.5f), fontSize = 11.sp, lineHeight = 11.sp,
            )
            Text("${page + 1} / ${layout.pages.size} 页", color = ink.copy(0.5f), fontSize = 11.sp, lineHeight = 11.sp)
        }
    }
}

/**
 * Shows the chapter as a curling page stack that can have placeholder or preview slots before and
 * after it.
 */
@Composable
private fun CurlPages(
    vm: ReaderViewModel,
    book: Book,
    content: ChapterContent,
    layout: ReaderLayout,
    anchorOffset: Int,
    toggle: () -> Unit,
    save: (Int, Int) -> Unit,
) {
    // One extra slot before the chapter when a previous chapter exists, and
    // one after it when a next chapter exists.
    val hasPrev = content.chapter.index > 0
    val hasNext = content.chapter.index < vm.chapters.lastIndex
    val before = if (hasPrev) 1 else 0
    // Slot indices are shifted by the leading previous-chapter slot. The result is remembered once
    // per layout and mode because the parent key resets it.
    val anchorPage = remember { PageBreaks.pageAt(layout.pages, anchorOffset) + before }
    val state = remember { PageCurlState(initialCurrent = anchorPage) }
    val scope = rememberCoroutineScope()
    val ready by rememberUpdatedState(!vm.loading && vm.error == null)
    val toggleNow by rememberUpdatedState(toggle)
    val density = LocalDensity.current
    val settings = vm.settings
    // A next-chapter preview is kept only if it is the following index and its id still matches
    // the chapter list entry at that index.
    val nextContent = vm.nextPreview
        ?.takeIf { it.chapter.index == content.chapter.index + 1 }
        // Drop a preview that no longer matches the chapter list.
        ?.takeIf { candidate -> vm.chapters.getOrNull(candidate.chapter.index)?.id == candidate.chapter.id }
    // The preview is measured on Dispatchers.Default, reusing the current layout, and is
    // re-measured when the preview or the layout changes.
    val nextLayout by produceState<ReaderLayout?>(
        initialValue = null,
        nextContent,
        layout,
    ) {
        value = nextContent?.let {
            withContext(Dispatchers.Default) {
                measureForPreview(it, settings, layout, density)
            }
        }
    }
    val config = rememberPageCurlConfig(
        backPageColor = PaperColors[vm.settings.theme],
        onCustomTap = { size, point ->
            when {
                // Taps in the middle band toggle the controls; on a 1000 px wide page that band is
                // 320 to 680 px. Other taps turn the page only when nothing is loading or failed
                // and no curl is running. The lambda returns true for every tap.
                point.x in size.width * 0.32f..size.width * 0.68f -> toggleNow()
                ready && !state.isAnimating -> scope.launch { handleCurlTap(point, size, state) }
            }
            true
        },
    )
    // Runs after every recomposition, so drag enabling follows the current ready state. Theme 3
    // gets a stronger shadow.
    SideEffect {
        config.backPageColor = PaperColors[vm.settings.theme]
        config.shadowAlpha = if (vm.settings.theme == 3) 0.45f else 0.2f
        config.dragForwardEnabled = ready
        config.dragBackwardEnabled = ready
    }
    // Saves the shown page, or moves to the neighbour chapter when an edge slot is reached. The
    // first emission is the opening page; it saves the exact anchor rather than the page start.
    val blocked = rememberUpdatedState(vm.loading || vm.error != null)
    LaunchedEffect(state) {
        snapshotFlow { state.current }.distinctUntilChanged().collect(
            CurlPageCollector(before, state, vm, content, layout, save, Ref.BooleanRef().apply { element = true }, anchorOffset, blocked),
        )
    }
    // A middle chapter with 12 pages has 14 slots: slot 0 for the previous chapter, slots 1 to 12
    // for pages 0 to 11, and slot 13 for the next chapter.
    PageCurl(
        count = layout.pages.size + before + (if (hasNext) 1 else 0),
        modifier = Modifier.fillMaxSize(),
        state = state,
        config = config,
    ) { index ->
        val page = index - before
        when {
            page in layout.pages.indices -> PageSheet(vm, book, content, layout, page)
            // Past the last page, the next chapter's first page is shown once its preview has been
            // measured.
            page >= layout.pages.size && nextLayout != null && nextContent != null ->
                PageSheet(vm, book, nextContent, nextLayout!!, 0)
            // Edge slot without a measured neighbour chapter.
            else -> Box(Modifier.fillMaxSize().background(PaperColors[vm.settings.theme]), Alignment.Center) {
                Text(
                    if (page < 0) "上一章" else "下一章",
                    color = PaperInk[vm.settings.theme].copy(0.5f),
                )
            }
        }
    }
}

/**
 * Shows the chapter as a scrolling list with one item per page, followed by a next-chapter button.
 */
@Composable
private fun ScrollPages(
    vm: ReaderViewModel,
    book: Book,
    content: ChapterContent,
    layout: ReaderLayout,
    anchorOffset: Int,
    toggle: () -> Unit,
    save: (Int, Int) -> Unit,
) {
    val anchorPage = remember { PageBreaks.pageAt(layout.pages, anchorOffset) }
    // The starting scroll offset is the pixel distance from the anchor page's top to the line
    // holding the anchor. For example, a line top of 1350 on a page starting at 1200 gives 150.
    // The offset is clamped to the last character and to zero.
    val initialOffset = remember {
        (layout.layout.getLineTop(layout.layout.getLineForOffset(anchorOffset.coerceAtMost(layout.document.text.lastIndex))) -
            layout.pages[anchorPage].top).coerceAtLeast(0)
    }
    val list = rememberLazyListState(anchorPage, initialOffset)
    val density = LocalDensity.current
    val s = vm.settings
    val ink = PaperInk[s.theme]
    // The first emission saves the exact anchor. Later emissions save the start of the line at the
    // top of the view, at the page top plus the scroll offset.
    LaunchedEffect(list) {
        var first = true
        snapshotFlow { list.firstVisibleItemIndex to list.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect { (page, scrollOffset) ->
                layout.pages.getOrNull(page)?.let {
                    val offset = if (first) anchorOffset
                    else layout.layout.getLineStart(layout.layout.getLineForVertical(it.top + scrollOffset))
                    save(offset, page)
                }
                first = false
            }
    }
    Column(Modifier.fillMaxSize()) {
        Text(
            book.title,
            Modifier.fillMaxWidth().height(56.dp).padding(start = s.margin.dp, top = 30.dp),
            color = ink.copy(0.45f),
            fontSize = 11.sp,
        )
        // A tap anywhere on the list toggles the controls.
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = s.margin.dp)
                .pointerInput(Unit) { detectTapGestures(onTap = { toggle() }) },
            list,
            PaddingValues(vertical = 20.dp),
        ) {
            // Each item is exactly its page's pixel height, so list scroll offsets map directly
            // onto layout y coordinates.
            itemsIndexed(layout.pages) { page, record ->
                PageBody(
                    layout, page,
                    Modifier.fillMaxWidth().height(with(density) { (record.bottom - record.top).toDp() }),
                )
            }
            item {
                TextButton(
                    {
                        // The position is flushed first. On the last chapter the button only
                        // flushes.
                        vm.flushPosition()
                        if (content.chapter.index < vm.chapters.lastIndex) vm.switchChapter(content.chapter.index + 1)
                    },
                    enabled = !vm.loading,
                ) {
                    Text(
                        if (content.chapter.index < vm.chapters.lastIndex) "继续下一章" else "— 全书完 —",
                        color = ink,
                    )
                }
            }
        }
        // The footer shows only the one-based chapter counter, because pages scroll continuously.
        Text(
            "${content.chapter.index + 1} / ${vm.chapters.size} 章",
            Modifier
                .height(48.dp)
                .padding(start = s.margin.dp, top = 16.dp),
            color = ink.copy(0.5f),
            fontSize = 11.sp,
        )
    }
}
