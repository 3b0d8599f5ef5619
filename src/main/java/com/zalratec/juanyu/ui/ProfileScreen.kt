/*
 * Builds the profile tab as one scrolling list: reading stats from the view model, optional
 * operation entries, an appearance chip row and tappable settings rows. Two pieces of remembered
 * state, whether the settings sheet is open and which dialog title is showing, are set by the rows
 * and read after the list to show the sheet or dialog on top. They also decide whether the
 * operation entries are active.
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zalratec.juanyu.ReaderViewModel
import com.zalratec.juanyu.ops.OperationEntries
import com.zalratec.juanyu.ops.LocalOperations

@Composable
fun ProfileScreen(vm: ReaderViewModel, onAbout: () -> Unit) {
    val op = LocalOperations.current
    // A missing provider or missing content both give an empty list, so the entries item below is
    // left out.
    val opEntries = op?.content?.entries ?: emptyList()
    var showSettings by remember { mutableStateOf(false) }
    // Holds the title of the open dialog, or null when none is shown; the title also picks the
    // dialog's body text.
    var dialog by remember { mutableStateOf<String?>(null) }
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
        item { Text("我的", style = MaterialTheme.typography.displayLarge) }
        item {
            Surface(shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                Row(Modifier.fillMaxWidth().padding(24.dp)) {
                    Column(Modifier.weight(1f)) { Text("${vm.shelf.size}", style = MaterialTheme.typography.headlineLarge); Text("收藏的故事", style = MaterialTheme.typography.labelSmall) }
                    // Counts only books with some progress, so progress values 0, 0.3 and 1 give
                    // 2.
                    Column(Modifier.weight(1f)) { Text("${vm.positions.values.count { it.progress > 0f }}", style = MaterialTheme.typography.headlineLarge); Text("已翻开的书", style = MaterialTheme.typography.labelSmall) }
                }
            }
        }
        if (opEntries.isNotEmpty()) {
            // The fixed key gives this optional item a stable identity in the lazy list, whether
            // or not it is present.
            item(key = "appops.profile.entries") {
                // Entries are active only while neither the settings sheet nor a dialog is open.
                OperationEntries(entries = opEntries, active = !showSettings && dialog == null)
            }
        }
                item {
            SectionTitle("阅读偏好"); Row(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The chip's index is the appearance value, 0 to 2 in label order; an appearance
                // of 2 selects the third chip, and any value outside 0 to 2 selects none.
                listOf("跟随系统", "浅色", "深色").forEachIndexed { i, label -> FilterChip(selected = vm.appearance == i, onClick = { vm.updateAppearance(i) }, label = { Text(label) }) }
            }
        }
        item { Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) { Column {
            ProfileRow(Icons.Outlined.Tune, "阅读设置", "字号 · 行距 · 纸张") { showSettings = true }
            ProfileRow(Icons.Outlined.FolderOpen, "本地书籍", "TXT / EPUB · 开发中") { dialog = "本地书籍" }
            ProfileRow(Icons.Outlined.Storage, "缓存管理", "开发中") { dialog = "缓存管理" }
        } } }
        item { Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) { ProfileRow(Icons.Outlined.Info, "关于卷屿", "V1.0.1", onAbout) } }
        item { Text("当前自动缓存已读章节；缓存清理与整本下载界面尚未开发。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
    }
    // Drawn after the list so the sheet sits above it; its closing callback clears the flag that
    // opened it.
    if (showSettings) ReaderSettingsSheet(vm.settings, vm::updateSettings) { showSettings = false }
    dialog?.let {
        // Any title other than the local-books one gets the cache text as its body; both the
        // button and dismissal clear the title, which closes the dialog.
        AlertDialog(onDismissRequest = { dialog = null }, confirmButton = { TextButton(onClick = { dialog = null }) { Text("知道了") } }, title = { Text(it) }, text = { Text("开发中\n\n" + if (it == "本地书籍") "后续支持 TXT 导入与基础 EPUB 阅读。" else "当前自动缓存已读章节；缓存清理与整本下载界面尚未开发。") })
    }
}

/**
 * Renders one row whose whole surface is clickable. The title's weight pushes the subtitle and
 * arrow to the row's end, and both icons have no content description.
 */
@Composable
private fun ProfileRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) =
    Surface(onClick = onClick, color = MaterialTheme.colorScheme.surface) { Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) { Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary); Text(title, Modifier.padding(start = 14.dp).weight(1f), style = MaterialTheme.typography.titleMedium); Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall); Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.padding(start = 7.dp).size(17.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) } }
