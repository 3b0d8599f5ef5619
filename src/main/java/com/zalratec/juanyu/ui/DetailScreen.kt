/*
 * Shows one book's detail page from the state held by ReaderViewModel, and lets the user shelve
 * the book, start or resume reading, and pick a chapter from a bottom sheet. DetailScreen reads
 * vm.detail, vm.chapters, vm.positions, vm.shelf and the loading and error flags on each
 * recomposition, and sends shelf, retry and sort changes back through vm methods. Navigation is
 * left to the caller through onBack and onRead. ChapterSheet reports a choice as a chapter's index
 * field, and DetailScreen passes that same value on to onRead.
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalratec.juanyu.ReaderViewModel
import com.zalratec.juanyu.data.Chapter

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailScreen(
    vm: ReaderViewModel,
    onBack: () -> Unit,
    onRead: (Int?) -> Unit
) {
    // The expand flag uses rememberSaveable, so an opened description stays open across
    // configuration changes.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // The sheet flag uses plain remember, so the chapter sheet is closed again after the activity
    // is recreated.
    var toc by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsDetailScreen.titleText,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsDetailScreen.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        bottomBar = {
            vm.detail?.let { book ->
                Surface(color = MaterialTheme.colorScheme.background) {
                    Row(
                        Modifier
                            .navigationBarsPadding()
                            .padding(horizontal = 24.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        OutlinedButton(
                            onClick = { vm.toggleShelf(book.id) },
                            modifier = Modifier.weight(1f).height(52.dp)
                        ) {
                            // The icon and the label both test membership in vm.shelf, so they
                            // flip together when toggleShelf changes the shelf.
                            Icon(
                                if (book.id in vm.shelf) Icons.Outlined.Check else Icons.Outlined.Add,
                                null,
                                Modifier.size(18.dp)
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(if (book.id in vm.shelf) "已在书架" else "加入书架")
                        }
                        // onRead gets the saved chapter for this book, or null when no position is
                        // stored, so the caller decides where a fresh read begins.
                        Button(
                            onClick = {
                                onRead(vm.detail?.let { vm.positions[it.id]?.chapter })
                            },
                            modifier = Modifier.weight(1.2f).height(52.dp),
                            enabled = !vm.loading &&
                                vm.error == null &&
                                vm.chapters.isNotEmpty()
                        ) {
                            // A missing position counts as progress 0f, so a book that was never
                            // opened gets the start label, and any progress above zero gets the
                            // continue label.
                            Text(
                                when {
                                    (vm.positions[book.id]?.progress ?: 0f) > 0f -> "继续阅读"
                                    else -> "开始阅读"
                                }
                            )
                        }
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        if (vm.loading) {
            Box(Modifier.fillMaxSize().padding(pad), Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Scaffold
        }
        // The error text from the view model goes into the panel, and the retry action calls
        // vm.retryLoad.
        vm.error?.let {
            Box(Modifier.padding(pad)) {
                EmptyPanel("加载失败", it, "重试加载", vm::retryLoad)
            }
            return@Scaffold
        }
        // With no loading, no error and no detail, the body stays empty.
        val book = vm.detail ?: return@Scaffold
        LazyColumn(
            Modifier.padding(pad),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp)
        ) {
                item {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        BookCover(book, Modifier.width(120.dp))
                        Column(
                            Modifier.weight(1f),
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.Top
                        ) {
                            Text(book.title, style = MaterialTheme.typography.headlineMedium)
                            Text(
                                book.author,
                                Modifier.padding(top = 12.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                book.category,
                                Modifier.padding(top = 20.dp),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelSmall
                            )
                            // The first line is the raw wordCount and the second is the chapter
                            // count; a blank detailUrl appends a suffix, e.g. 12 chapters and an
                            // empty URL give the count followed by that suffix.
                            Text(
                                "${book.wordCount}\n${vm.chapters.size} 章" +
                                    if (book.detailUrl.isBlank()) " · 原创演示" else "",
                                Modifier.padding(top = 6.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
                item(content = ComposableSingletonsDetailScreen.dividerItem)
                item {
                    SectionTitle("故事简介")
                    // Collapsed, the description is cut to four lines with an ellipsis, and
                    // Int.MAX_VALUE lifts the limit. The button below only flips the flag, so it
                    // shows even when the text fits in four lines.
                    Text(
                        book.description,
                        Modifier.padding(top = 16.dp),
                        maxLines = if (expanded) Int.MAX_VALUE else 4,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    TextButton(
                        onClick = { expanded = !expanded },
                        contentPadding = PaddingValues(0.dp)
                    ) { Text(if (expanded) "收起简介" else "展开简介") }
                }
                // Tapping the card sets toc, which composes ChapterSheet below the scaffold.
                item {
                    Surface(
                        onClick = { toc = true },
                        shape = RoundedCornerShape(18.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        Row(
                            Modifier.padding(20.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Outlined.FormatListBulleted, null)
                            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                                Text("章节目录", style = MaterialTheme.typography.titleMedium)
                                Text(
                                    "共 ${vm.chapters.size} 章" + if (book.detailUrl.isBlank()) " · 原创样章" else "",
                                    Modifier.padding(top = 5.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null)
                        }
                    }
                }
                // A shelf error is added as a last list item only while vm.shelfError is non-null.
                vm.shelfError?.let {
                    item { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
    }
    // ChapterSheet sits outside the Scaffold so the modal sheet overlays the whole screen.
    if (toc) {
        ChapterSheet(
            chapters = vm.chapters,
            selected = vm.detail?.let { vm.positions[it.id]?.chapter } ?: 0,
            descending = vm.chapterDescending,
            onDescendingChange = vm::updateChapterDescending,
            onDismiss = { toc = false },
            onSelect = { chapter ->
                toc = false
                onRead(chapter)
            }
        )
    }
    // Opening a book whose detail names another work asks for the 换源 sheet here.
    SourceChoiceSheet(vm)
    // Both are composed on every pass, whatever the loading or error state, and get only the view
    // model.
    ContentAccessDialog(vm)
}

/**
 * Shows the chapter list in a modal bottom sheet, in the order set by descending, and reports a
 * tapped chapter by its index field rather than by its row, so the reported value is the same in
 * either order. The list starts scrolled to the selected chapter and highlights it. The sort
 * button returns the flipped flag to the caller and jumps to the top of the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChapterSheet(
    chapters: List<Chapter>,
    selected: Int,
    descending: Boolean,
    onDescendingChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit
) {
    // The ordered list is rebuilt only when the chapters or the direction change, not on every
    // recomposition.
    val displayed = remember(chapters, descending) { chapterDisplayOrder(chapters, descending) }
    // Open the list at the selected chapter, or at the top when it is not in the list
    val initialIndex = remember(displayed, selected) {
        // For example, selected 7 in a list that has no chapter with index 7 gives -1, which is
        // raised to 0.
        displayed.indexOfFirst { it.index == selected }.coerceAtLeast(0)
    }
    // The list state takes initialIndex only when it is first created, so a later change to
    // selected does not scroll the open list.
    val scroll = rememberLazyListState(initialIndex)
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("章节目录", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // The new direction comes back through vm.chapterDescending on a later recomposition.
            // The scroll to item 0 shows the head of the new order, which after a flip is the
            // chapter that was last.
            TextButton(
                onClick = {
                    onDescendingChange(!descending)
                    scroll.requestScrollToItem(0)
                },
                enabled = chapters.isNotEmpty()
            ) {
                Icon(Icons.Outlined.SwapVert, null, Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text(if (descending) "倒序" else "正序")
            }
        }
        // The height cap of 520dp keeps a long chapter list scrolling inside the sheet instead of
        // growing it.
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = 520.dp),
            state = scroll,
            contentPadding = PaddingValues(bottom = 32.dp)
        ) {
            // Keying rows by chapter id keeps each row's state with its chapter when the order
            // flips, so ids must be unique or LazyColumn throws.
            items(displayed, key = { it.id }) { chapter ->
                Text(
                    chapter.title,
                    Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(chapter.index) }
                        .padding(horizontal = 24.dp, vertical = 14.dp),
                    color = if (chapter.index == selected) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
