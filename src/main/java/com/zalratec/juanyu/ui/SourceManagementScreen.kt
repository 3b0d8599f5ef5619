/*
 * Builds the book-source management screen. Three import paths (a picked file, pasted clipboard
 * text and an HTTPS link) end in the view model's importSources, and the list below shows each
 * configured source through SourceConfigContent. Each dialog is driven by a nullable state: a
 * non-null draft or target shows its dialog, and setting it back to null closes it. The
 * authorizing and deleting holders are handed to each source card, so its buttons can open the
 * confirmation dialogs defined here. The local fileReading flag joins vm.sourceBusy to disable
 * every import button and show the progress bar.
 */
package com.zalratec.juanyu.ui

import android.content.Context
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalratec.juanyu.ReaderViewModel
import com.zalratec.juanyu.source.ImportMessages
import com.zalratec.juanyu.source.SourceConfig
import com.zalratec.juanyu.source.SourceImporter
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the screen; onBack runs only from the top bar's back arrow.
 */
@Composable
fun SourceManagementScreen(vm: ReaderViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Null keeps the paste dialog closed. An empty clipboard still opens it with an empty draft,
    // and its import button stays disabled while the draft is blank.
    var pasteDraft by remember { mutableStateOf<String?>(null) }
    // Same null-means-closed rule as pasteDraft. A clipboard that fails the link filter gives an
    // empty string, so the dialog still opens for typing.
    var linkDraft by remember { mutableStateOf<String?>(null) }
    // Kept as MutableState holders rather than only delegates, so SourceConfigContent can set
    // them; the delegated vars below read and write the same state.
    val deleting = remember { mutableStateOf<SourceConfig?>(null) }
    val authorizing = remember { mutableStateOf<SourceConfig?>(null) }
    var deleteTarget by deleting
    var authorizeTarget by authorizing
    // True only while readSourceFile is reading the picked file. Together with vm.sourceBusy it
    // blocks starting a second import.
    var fileReading by remember { mutableStateOf(false) }
    // OpenDocument yields null when the user backs out of the picker, and then no read is started.
    val picker = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) scope.launch {
            // The lambda lets readSourceFile switch the Compose flag without holding the state
            // itself. The read runs on the screen's scope, so it is cancelled if the screen leaves
            // composition.
            readSourceFile(vm, { fileReading = it }, context, uri)
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("书源管理") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        LazyColumn(
            Modifier.padding(pad),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            item {
                Text("SOURCES / 故事的来处", color = WarmGold, style = MaterialTheme.typography.labelSmall)
                Text("连接你的书房", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.headlineMedium)
                Text(
                    "使用 Legado 原生引擎。导入配置不代表源站可用；执行脚本需逐源授权，WebView 与交互式登录尚未接入。",
                    Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(Modifier.fillMaxWidth().padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The MIME list includes application/octet-stream so that files whose provider
                    // reports no specific type can still be picked.
                    Button(
                        onClick = { picker.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) },
                        Modifier.weight(1f),
                        enabled = vm.ready && !vm.sourceBusy && !fileReading,
                    ) { Text("导入文件") }
                    OutlinedButton(
                        onClick = {
                            val clip = clipboard.getText()?.text.orEmpty()
                            // Clipboard text above 128 KiB is refused in favour of file import
                            if (clip.length > 131072) {
                                // The paste dialog is not opened in this case; pasteDraft keeps
                                // its previous value.
                                vm.showSourceMessage("剪贴板内容较大，请改用文件导入。")
                            } else pasteDraft = clip
                        },
                        Modifier.weight(1f),
                        enabled = vm.ready && !vm.sourceBusy && !fileReading,
                    ) { Text("粘贴配置") }
                }
                // Leading and trailing spaces are trimmed before the HTTPS and length check, so a
                // padded link is still accepted.
                OutlinedButton(
                    onClick = {
                        // Only an HTTPS link of at most 4096 characters is taken from the clipboard
                        linkDraft = clipboard.getText()?.text?.trim()
                            ?.takeIf { it.startsWith("https://", ignoreCase = true) && it.length <= 4096 }
                            .orEmpty()
                    },
                    Modifier.fillMaxWidth().padding(top = 10.dp),
                    enabled = vm.ready && !vm.sourceBusy && !fileReading,
                ) { Text("从链接导入") }
                if (vm.sourceBusy || fileReading) {
                    LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 14.dp))
                    // takeUnless gives null while a file is being read, so the fixed reading text
                    // replaces the view model's progress text until fileReading turns false.
                    Text(vm.sourceProgress.takeUnless { fileReading } ?: "正在读取文件…", Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                vm.startupError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            item {
                // Counts only sources that are both enabled and compatible. For example, three
                // enabled sources with one incompatible show as 2.
                val enabled = vm.sources.count { it.enabled && it.compatible }
                SectionTitle("我的书源", "$enabled 个已启用 · 同地址导入会更新")
            }
            // The empty panel takes the place of any source cards. When the list is empty, the
            // items call below adds nothing.
            if (vm.sources.isEmpty()) item { EmptyPanel("还没有书源", "导入书源配置后即可开始探索") }
            // Items are keyed by source id, so ids must be unique within vm.sources, because
            // LazyColumn rejects duplicate keys.
            items(vm.sources, key = { it.id }) { source ->
                Card(
                    colors = CardDefaults.cardColors(containerColor = StitchSurfaceContainerLow),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    SourceConfigContent(source, vm, authorizing, deleting)
                }
            }
            item {
                Card(colors = CardDefaults.cardColors(containerColor = StitchSurfaceContainerHigh), shape = RoundedCornerShape(12.dp)) {
                    Text("兼容规则说明\n导入时标记书源对“完整 Legado 执行引擎”的就绪状态；规则 JSON 不保证可用，WebView、登录和源站状态仍可能影响搜索。", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
    // Confirming clears the draft before calling importSources, which closes the dialog first.
    // Edits that would pass 131072 characters are dropped, the same limit the paste button checks.
    pasteDraft?.let { draft ->
        AlertDialog(
            onDismissRequest = { pasteDraft = null },
            confirmButton = { TextButton(onClick = { pasteDraft = null; vm.importSources(draft) }, enabled = draft.isNotBlank()) { Text("导入") } },
            dismissButton = { TextButton(onClick = { pasteDraft = null }) { Text("取消") } },
            title = { Text("粘贴书源配置") },
            text = {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { if (it.length <= 131072) pasteDraft = it },
                    modifier = Modifier.fillMaxWidth().height(280.dp),
                    placeholder = { Text("Legado book source JSON") },
                )
            },
        )
    }
    // Link import calls importSources with true as its second argument, unlike the paste and file
    // paths. Typed edits are capped at 4096 characters, matching the clipboard filter's length
    // rule.
    linkDraft?.let { draft ->
        AlertDialog(
            onDismissRequest = { linkDraft = null },
            confirmButton = { TextButton(onClick = { vm.importSources(draft, true); linkDraft = null }, enabled = draft.isNotBlank()) { Text("下载导入") } },
            dismissButton = { TextButton(onClick = { linkDraft = null }) { Text("取消") } },
            title = { Text("从 HTTPS 链接导入") },
            text = { OutlinedTextField(value = draft, onValueChange = { if (it.length <= 4096) linkDraft = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("书源文件 URL") }, singleLine = true) },
        )
    }
    // The message stays shown until dismissSourceMessage clears vm.sourceMessage. The retry button
    // appears only while vm.canRetrySourceImport is true. Long text scrolls inside a 360 dp cap.
    vm.sourceMessage?.let { message ->
        AlertDialog(
            onDismissRequest = vm::dismissSourceMessage,
            confirmButton = { TextButton(onClick = vm::dismissSourceMessage) { Text("知道了") } },
            dismissButton = {
                if (vm.canRetrySourceImport) TextButton(onClick = vm::retrySourceImport) { Text("重试") }
            },
            title = { Text("书源提示") },
            text = { Text(message, Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) },
        )
    }
    // The confirm button deletes by id and then clears the target. Dismissing in any other way
    // leaves the source untouched.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = { TextButton(onClick = { vm.deleteSource(target.id); deleteTarget = null }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("取消") } },
            title = { Text("删除 ${target.name}？") },
            text = { Text("已导入的搜索、目录和章节缓存将一并清理。") },
        )
    }
    // Only the confirm button grants script permission, by calling allowSourceScripts with true.
    // Cancelling or dismissing just clears the target.
    authorizeTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { authorizeTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.allowSourceScripts(target.id, true)
                    authorizeTarget = null
                }) { Text("确认授权") }
            },
            dismissButton = { TextButton(onClick = { authorizeTarget = null }) { Text("取消") } },
            title = { Text("允许 ${target.name} 执行脚本？") },
            text = {
                Text(
                    "该书源包含 Java.、反射、命令执行或动态字符串执行。允许后将在无账户数据的外部存储空间运行；恶意书源提供的代码可能影响当前进程并泄露解析内容。请仅对完全信任的来源授权。",
                )
            },
        )
    }
}

/** Card colours of this screen, taken from the theme so the light and dark schemes both fit. */
private val StitchSurfaceContainerLow: Color @Composable get() = MaterialTheme.colorScheme.surface
private val StitchSurfaceContainerHigh: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant

/**
 * Reads the picked file off the main thread as strict UTF-8, at most [SourceImporter.MAX_BYTES], and
 * imports its text. A failed read ends in the source message; reading is true while the file is read.
 */
private suspend fun readSourceFile(vm: ReaderViewModel, reading: (Boolean) -> Unit, context: Context, uri: Uri) {
    // Set before switching to IO, so the buttons turn disabled and the progress text shows at
    // once.
    reading(true)
    val text = try {
        withContext(Dispatchers.IO) {
            // A null stream from the content resolver becomes a FileNotFoundException, which the
            // catch below turns into a failure message.
            val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream()
                // Reads in 32 KiB chunks, so the whole file never has to be read as one unbounded
                // buffer.
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before writing. If output already holds MAX_BYTES − 100 bytes and
                    // read returns 200, require throws IllegalArgumentException, which ends in the
                    // failure message, and nothing past the limit is stored.
                    require(output.size() + read <= SourceImporter.MAX_BYTES) { "文件超过 32 MiB，请拆分导入" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: throw FileNotFoundException(uri.toString())
            // A fresh decoder from newDecoder reports malformed input by default, so invalid UTF-8
            // throws CharacterCodingException instead of being replaced with substitute
            // characters.
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled read is not reported as an import failure; the
        // finally block still clears the flag.
        throw e
    } catch (e: Exception) {
        // Any other exception is turned into text by ImportMessages.failure and shown, and the
        // text stays null, so no import follows.
        vm.showSourceMessage(ImportMessages.failure(e))
        null
    } finally {
        // Runs on success, failure and cancellation alike, so the import buttons are enabled again
        // in every case.
        reading(false)
    }
    // Import starts only after the flag is cleared and back on the caller's dispatcher. From then
    // on, vm.sourceBusy governs the buttons.
    if (text != null) vm.importSources(text)
}
