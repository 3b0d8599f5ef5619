/*
 * Builds the discover page as one lazy column: a search header, then a body chosen by the view
 * model's search state, then either a banner (idle only) or a way back to the offline shelf. Most
 * search triggers go through search, which hides the keyboard before asking the view model. The
 * view model owns the query, state, history and paging, while this screen reads them and forwards
 * taps. Leaving the screen cancels any running search, and ContentAccessDialog is composed after
 * the list.
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.zalratec.juanyu.ReaderViewModel
import com.zalratec.juanyu.SearchState
import com.zalratec.juanyu.ops.OperationBanner
import com.zalratec.juanyu.ops.rememberLoadedBanner
import com.zalratec.juanyu.ops.LocalOperations

/**
 * FlowRow needs this opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DiscoverScreen(vm: ReaderViewModel, onDetail: (String) -> Unit, onSources: () -> Unit) {
    // May be null, so search only hides the keyboard through a safe call.
    val keyboard = LocalSoftwareKeyboardController.current
    // AppOps 横幅：仅在空闲状态展示。
    val banner = rememberLoadedBanner(
        if (vm.searchState == SearchState.Idle) LocalOperations.current?.content?.banners?.firstOrNull() else null
    )
    // Keyed on Unit, so this runs once per entry; leaving composition cancels the search.
    DisposableEffect(Unit) { onDispose { vm.cancelSearch() } }
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
        item {
            Text("DISCOVER / 故事相遇", color = WarmGold, style = MaterialTheme.typography.labelSmall)
            Text("找一本，慢慢读", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.headlineMedium)
            // Input is capped at 200 characters, so pasting 250 keeps only the first 200.
            OutlinedTextField(value = vm.query, onValueChange = { vm.query = it.take(200) },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                placeholder = { Text("书名、作者或关键词") }, singleLine = true,
                shape = RoundedCornerShape(16.dp), leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = { IconButton(onClick = { search(vm, keyboard) }, enabled = vm.ready) { Icon(Icons.Default.Search, "搜索") } },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { search(vm, keyboard) }))
            // Shown under the field only while the view model reports a startup error.
            vm.startupError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            TextButton(onClick = onSources) { Text("书源管理") }
        }
        // The state is read once into a val so the Results and Online branches can smart-cast it.
        when (val state = vm.searchState) {
            SearchState.Idle -> {
                // The whole history section is skipped when history is empty, so the title and
                // clear button never appear over nothing.
                if (vm.history.isNotEmpty()) item {
                    SectionTitle("最近搜索") { IconButton(onClick = vm::clearHistory) { Icon(Icons.Default.DeleteOutline, "清空") } }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        vm.history.forEach { word -> SuggestionChip(onClick = { search(vm, keyboard, word) }, label = { Text(word) }) }
                    }
                }
                item {
                    SectionTitle("灵感词条", "发现一种新的可能")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each chip submits its own word directly rather than going through the
                        // field's current query.
                        listOf("剑来", "东方幻想", "治愈", "科幻", "旅途").forEach { word ->
                            SuggestionChip(onClick = { search(vm, keyboard, word) }, label = { Text(word) })
                        }
                    }
                }
            }
            SearchState.Loading -> item {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                TextButton(onClick = vm::cancelSearch) { Text("取消") }
            }
            is SearchState.Results -> {
                item { SectionTitle("演示搜索结果", "找到 ${state.books.size} 本原创演示小说") }
                // Besides this panel, the header still shows "0 本" from the line above.
                if (state.books.isEmpty()) item { EmptyPanel("还没有遇见这本书", "试试「长街」「林间序」或「科幻」。", "返回离线书房") { search(vm, keyboard, "") } }
                // Rows are keyed by book id, which LazyColumn requires to be unique.
                items(state.books, key = { it.id }) { book -> BookRow(book, Modifier.clickable { onDetail(book.id) }) }
            }
            is SearchState.Online -> {
                item {
                    // For example, with 2 fetches pending and 5 books so far, the title reads
                    // "正在寻找故事…" and the count "5 本".
                    SectionTitle(if (state.batch.pending > 0) "正在寻找故事…" else "搜索结果", "${state.batch.books.size} 本")
                    if (state.batch.pending > 0) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                        TextButton(onClick = vm::cancelSearch) { Text("取消") }
                    }
                }
                // The no-results line waits until nothing is pending, so an empty interim batch is
                // not reported as a miss.
                if (state.batch.books.isEmpty() && state.batch.pending == 0) item {
                    Text("还没有遇见这本书，试试更短或更准确的关键词。")
                }
                items(state.batch.books, key = { it.id }) { book -> BookRow(book, Modifier.clickable { onDetail(book.id) }) }
                // Load-more is offered only once every pending fetch has finished and the view
                // model says more are available.
                if (state.batch.pending == 0) item {
                    if (vm.moreAvailable) TextButton(onClick = vm::loadMore) { Text("加载更多") }
                }
            }
            is SearchState.Failure -> item { EmptyPanel("暂时没找到故事", "可以换个关键词试试。", "重试") { search(vm, keyboard) } }
        }
        // The banner is already null unless idle, and this second check keeps its item out of
        // every other state.
        if (vm.searchState == SearchState.Idle && banner != null) {
            // A fixed key keeps the banner item's identity when the items above it change.
            item(key = "appops.discover.banner") {
                OperationBanner(banner)
            }
        }
        // This path calls vm.search directly, so unlike search it leaves the keyboard as it is.
        if (vm.searchState != SearchState.Idle) {
            item { TextButton(onClick = { vm.search("") }) { Text("返回离线书房") } }
        }
    }
    ContentAccessDialog(vm)
}

/** 收起键盘后提交搜索。 */
private fun search(vm: ReaderViewModel, keyboard: SoftwareKeyboardController?, query: String = vm.query) {
    // The keyboard is hidden before the search starts.
    keyboard?.hide()
    vm.search(query)
}
