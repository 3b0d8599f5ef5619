/*
 * Builds the shelf screen as one lazy grid: a header with a search button, a card for the book
 * currently being read, a section title with a grid/list toggle, an optional operations
 * recommendation, one row per shelved book and an end marker. The shelf list is rebuilt on each
 * recomposition by filtering vm.catalog to ids held in vm.shelf, and reading progress is looked up
 * in vm.positions by book id. Navigation leaves through the onDetail, onRead and onFind callbacks.
 * A long press stores a book in local selection state, which opens a bottom sheet, and every
 * action in that sheet clears the selection again.
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.ViewList
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalratec.juanyu.ReaderViewModel
import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.ops.LocalOperations
import com.zalratec.juanyu.ops.OperationRecommendation

/**
 * Shows the shelf and routes taps to the caller's callbacks. Grid mode, shelf membership and
 * positions all live in vm, so toggling or removing a book only calls vm and relies on the
 * recomposition that follows.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ShelfScreen(vm: ReaderViewModel, onDetail: (String) -> Unit, onRead: (String) -> Unit, onFind: () -> Unit) {
    // Books keep catalog order, not shelf order, and a shelf id with no matching catalog entry is
    // silently dropped.
    val books = vm.catalog.filter { it.id in vm.shelf }
    // Falls back to the first shelf book when lastBook is null or no longer on the shelf. With an
    // empty shelf current is null and the reading card is skipped.
    val current = books.find { it.id == vm.lastBook } ?: books.firstOrNull()
    // Uses plain remember, so the selection survives recomposition but not a configuration change.
    var selected by remember { mutableStateOf<Book?>(null) }
    // Only the first recommendation is used, and a null at any step hides that grid item.
    val operationRecommendation = LocalOperations.current?.content?.recommendations?.firstOrNull()
    val haptic = LocalHapticFeedback.current

    // vm.grid picks two columns or one. Full-width items use maxLineSpan so they fill the row in
    // either mode.
    LazyVerticalGrid(
        columns = GridCells.Fixed(if (vm.grid) 2 else 1),
        contentPadding = PaddingValues(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column {
                Text("JUANYU  /  卷屿", style = MaterialTheme.typography.labelSmall, color = WarmGold)
                Row(Modifier.fillMaxWidth().padding(top = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("我的书架", style = MaterialTheme.typography.headlineLarge, modifier = Modifier.weight(1f))
                    FilledTonalIconButton(onClick = onFind, shape = RoundedCornerShape(16.dp)) {
                        Icon(Icons.Outlined.Search, contentDescription = "在本地书架中搜索")
                    }
                }
                Text("翻开一页，自有天地。", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 7.dp))
            }
        }
        // Appears only when current resolved to a book.
        if (current != null) item(span = { GridItemSpan(maxLineSpan) }) {
            Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                Column(Modifier.padding(20.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(5.dp).background(WarmGold, RoundedCornerShape(5.dp)))
                        Text("  此刻在读", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onPrimaryContainer)
                        Spacer(Modifier.weight(1f)); Text("READING NOW", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = .5f))
                    }
                    Row(Modifier.padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                        BookCover(current, Modifier.width(92.dp))
                        Column(Modifier.weight(1f).align(Alignment.CenterVertically)) {
                            Text(current.title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onPrimaryContainer)
                            Text("${current.author} · ${current.category}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = .65f), modifier = Modifier.padding(top = 7.dp))
                            // Percent truncates. Progress 0.457 gives 45, and 0.005 gives 0, which
                            // shows the not-yet-opened label even though the button below already
                            // reads continue. Chapter is zero-based and shown plus one, so chapter
                            // 2 reads as 3.
                            val pos = vm.positions[current.id]; val percent = ((pos?.progress ?: 0f) * 100).toInt()
                            LinearProgressIndicator(progress = { (pos?.progress ?: 0f) }, modifier = Modifier.fillMaxWidth().padding(top = 20.dp).height(3.dp), color = MaterialTheme.colorScheme.primary, trackColor = MaterialTheme.colorScheme.primary.copy(alpha = .12f))
                            Text(if (percent == 0) "故事正等待翻开" else "读至第 ${(pos?.chapter ?: 0) + 1} 章 · $percent%", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = .65f), modifier = Modifier.padding(top = 8.dp))
                        }
                    }
                    Button(onClick = { onRead(current.id) }, modifier = Modifier.fillMaxWidth().padding(top = 18.dp).height(46.dp), shape = RoundedCornerShape(13.dp)) {
                        // Re-reads the position because the earlier pos is scoped to the sibling
                        // Column. The label switches on any progress above 0, not on the rounded
                        // percent.
                        val pos = vm.positions[current.id]
                        Text(if ((pos?.progress ?: 0f) > 0f) "继续阅读" else "开始阅读"); Spacer(Modifier.width(10.dp)); Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, Modifier.size(17.dp))
                    }
                }
            }
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            // The count is the filtered shelf size, so ids missing from the catalog are not
            // counted.
            SectionTitle("收藏的故事", "${books.size} 本书 · 长按管理书架") {
                // Flips the current mode through vm. The icon and its description name the mode a
                // tap will switch to.
                IconButton(onClick = { vm.setGridMode(!vm.grid) }) { Icon(if (vm.grid) Icons.Outlined.ViewList else Icons.Outlined.GridView, if (vm.grid) "切换列表" else "切换网格") }
            }
        }
        // The fixed key keeps this item's identity stable while book rows come and go.
        operationRecommendation?.let { recommendation ->
            item(
                key = "appops.shelf.recommendation",
                span = { GridItemSpan(maxLineSpan) }
            ) {
                // The flag is true only while no management sheet is open.
                OperationRecommendation(
                    recommendation,
                    selected == null
                )
            }
        }
        // The empty panel's action reuses onFind, the same callback as the header search button.
        if (books.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { EmptyPanel("书架，等一个好故事", "去找一本喜欢的书，把下一页留给自己。", "去找书", onFind) }
        // Keys are book ids, so ids must be unique because Compose lazy grids reject duplicate
        // keys.
        items(books, key = { it.id }) { book ->
            val progress = vm.positions[book.id]?.progress ?: 0f
            // Tap opens the details; a long press selects the book for the management sheet.
            BookRow(book, Modifier.combinedClickable(
                onClick = { onDetail(book.id) },
                onLongClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); selected = book }
            ), subtitle = if (progress == 0f) "未读" else "阅读 ${(progress * 100).toInt()}%")
        }
        // The end marker is shown only when at least one book row is above it.
        if (books.isNotEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { Text("─── 书架尽头 ───", Modifier.fillMaxWidth().padding(top = 10.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
    // Dismissing the sheet clears the selection. Continue clears it before navigating. Remove
    // calls toggleShelf on a book that is shelved, so it drops out of books on the next
    // recomposition.
    selected?.let { book -> ModalBottomSheet({ selected = null }) { Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 32.dp)) { Text(book.title, style = MaterialTheme.typography.titleLarge); TextButton({ selected = null; onRead(book.id) }) { Text("继续阅读") }; TextButton({ vm.toggleShelf(book.id); selected = null }) { Text("移出书架") } } } }
}

/**
 * Lays out a cover beside title, author with subtitle, and a two-line description. Subtitle
 * defaults to the category, and the caller's modifier goes on the outer Row so a click covers the
 * whole row.
 */
@Composable
fun BookRow(book: Book, modifier: Modifier = Modifier, subtitle: String = book.category) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        // weight(1f) gives the text column whatever width remains after the 82dp cover and the
        // 16dp gap.
        BookCover(book, Modifier.width(82.dp)); Column(Modifier.weight(1f).padding(vertical = 5.dp)) {
            Text(book.title, style = MaterialTheme.typography.titleMedium); Text("${book.author} · $subtitle", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 6.dp))
            // Long descriptions are cut at two lines with an ellipsis, keeping rows of similar
            // height in grid mode.
            Text(book.description, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 10.dp))
        }
    }
}
