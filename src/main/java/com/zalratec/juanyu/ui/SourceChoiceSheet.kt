/*
 * Renders the source-switching bottom sheet and the content-access confirmation dialog, both
 * driven entirely by ReaderViewModel state. Each composable returns early unless its view-model
 * flag is set, so a caller can place them in the tree unconditionally. The sheet lists the view
 * model's alternatives. Each row shows a status derived from the checked and failed sets, and only
 * checked rows can call changeSource. Every button and dismissal calls a view-model method through
 * a method reference remembered per view model.
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalratec.juanyu.ReaderViewModel
import com.zalratec.juanyu.SearchState
import com.zalratec.juanyu.data.Book

@Composable
fun SourceChoiceSheet(vm: ReaderViewModel) {
    // Nothing is composed while choosingSource is false, so the sheet leaves the screen as soon as
    // the view model clears that flag.
    if (!vm.choosingSource) return
    // Keying remember on vm keeps one function reference across recompositions and creates a new
    // one only when a different view model is passed.
    val close = remember(vm) { vm::closeSources }
    ModalBottomSheet(onDismissRequest = close) {
        Text(
            "换个来源继续读",
            Modifier.padding(24.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        LazyColumn(Modifier.heightIn(max = 400.dp)) {
            // With no alternatives, a single placeholder item is shown, and the items call below
            // adds nothing.
            if (vm.alternatives.isEmpty()) item(content = ComposableSingletonsSourceChoiceSheet.emptyCandidatesText)
            // Rows are keyed by book id so they keep their identity when the list changes;
            // LazyColumn rejects duplicate keys, so ids must be unique within alternatives.
            items(vm.alternatives, key = { it.id }) { source ->
                SourceChoiceItem(source, vm)
            }
        }
        // A message is shown only while switchMessage is non-null.
        vm.switchMessage?.let { Text(it, Modifier.padding(24.dp)) }
        // Show progress while switching or while an online search batch still has pending sources
        if (vm.switching || ((vm.searchState as? SearchState.Online)?.batch?.pending ?: 0) > 0) LinearProgressIndicator(Modifier.fillMaxWidth())
        Row(
            Modifier.padding(24.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            val onFindAlternatives = remember(vm) { vm::findAlternatives }
            // All three buttons stay enabled; whether a search, access request or cancel has any
            // effect is left to the view model.
            TextButton(onClick = onFindAlternatives, content = ComposableSingletonsSourceChoiceSheet.continueSearchText)
            val onRequestAccess = remember(vm) { vm::requestAccess }
            TextButton(onClick = onRequestAccess, content = ComposableSingletonsSourceChoiceSheet.contentAccessButtonText)
            val onCancelSearch = remember(vm) { vm::cancelSearch }
            TextButton(onClick = onCancelSearch, content = ComposableSingletonsSourceChoiceSheet.cancelSearchText)
        }
    }
}

@Composable
fun ContentAccessDialog(vm: ReaderViewModel) {
    // The dialog exists only while permissionPrompt is true, mirroring the sheet's early return.
    if (!vm.permissionPrompt) return
    val dismiss = remember(vm) { vm::dismissAccess }
    // Tapping outside and the cancel button both call dismissAccess; only the confirm button calls
    // grantAccess.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            val onConfirm = remember(vm) { vm::grantAccess }
            TextButton(onClick = onConfirm) { Text("授权") }
        },
        dismissButton = {
            val onCancel = remember(vm) { vm::dismissAccess }
            TextButton(onClick = onCancel) { Text("取消") }
        },
        title = ComposableSingletonsSourceChoiceSheet.contentAccessTitle,
        text = {
            Text(
                "以下选定提供方需要运行受限脚本及公开网络请求。只在信任后授权；不开放本地文件、反射、私有数据或自动登录。\n\n" +
                    vm.accessCandidates.joinToString("\n") { it.name },
            )
        },
    )
}

/** 一个候选来源：核对通过后才可点选换源。 */
@Composable
private fun SourceChoiceItem(book: Book, vm: ReaderViewModel) {
    // Checked wins over failed: an id present in both sets shows the checked status and stays
    // clickable.
    val checked = book.id in vm.checkedAlternatives
    val status = when {
        checked -> "已核对，可切换"
        book.id in vm.failedAlternatives -> "核对未通过"
        else -> "正在核对…"
    }
    // Taps are ignored unless the row is checked and no switch is running, so a checked row cannot
    // start a second changeSource while one is in progress.
    ListItem(
        headlineContent = { Text(book.source) },
        supportingContent = { Text("${book.title} · ${book.author} · $status") },
        modifier = Modifier.clickable(enabled = checked && !vm.switching) { vm.changeSource(book) },
    )
}
