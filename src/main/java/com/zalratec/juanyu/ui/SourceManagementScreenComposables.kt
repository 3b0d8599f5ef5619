package com.zalratec.juanyu.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val sourceManagementTitle: @Composable () -> Unit = { Text("书源管理", style = MaterialTheme.typography.titleMedium) }

internal val backNavigationIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }

internal val selectJsonFileLabel: @Composable RowScope.() -> Unit = { Text("选择 JSON 文件") }

internal val pasteJsonLabel: @Composable RowScope.() -> Unit = { Text("粘贴 JSON") }

/**
 * The icon has no content description, so accessibility services announce only the text beside it.
 * The 8.dp spacer keeps the icon and text apart inside the row.
 */
internal val importFromLinkLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Link, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("从链接导入")
}

/**
 * The LazyItemScope receiver lets this lambda be used as an item body in a lazy list. EmptyPanel
 * receives a title string and a hint string.
 */
internal val emptyPanelContent: @Composable LazyItemScope.() -> Unit = {
    EmptyPanel("还没有书源", "选择 JSON 文件、粘贴 JSON，或从 HTTPS 链接导入。")
}

/**
 * There is no Spacer between icon and text here, unlike importFromLinkLabel. The leading space
 * inside the label string provides the gap instead.
 */
internal val deleteSourceButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.DeleteOutline, null, Modifier.size(17.dp))
    Text(" 删除书源")
}

/**
 * The color and style are read from the current MaterialTheme when the lambda composes, so the
 * notice follows theme changes.
 */
internal val autoSaveNotice: @Composable LazyItemScope.() -> Unit = {
    Text("已读章节自动保存在本机。禁用或删除书源不会移除收藏与缓存；未缓存章节仍需可用书源。",
    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}

internal val checkAndImportLabel: @Composable RowScope.() -> Unit = { Text("检查并导入") }

/**
 * cancelImportLabel, cancelDownloadLabel and cancelDeleteLabel show identical text but are
 * separate properties, so each one can change without touching the others.
 */
internal val cancelImportLabel: @Composable RowScope.() -> Unit = { Text("取消") }

internal val pasteSourceJsonTitle: @Composable () -> Unit = { Text("粘贴书源 JSON") }

internal val pasteSourceJsonOrLinkHint: @Composable () -> Unit = { Text("粘贴书源 JSON 或 HTTPS 链接") }

internal val downloadAndImportLabel: @Composable RowScope.() -> Unit = { Text("下载并导入") }

internal val cancelDownloadLabel: @Composable RowScope.() -> Unit = { Text("取消") }

internal val importFromLinkTitle: @Composable () -> Unit = { Text("从链接导入") }

internal val httpsPlaceholder: @Composable () -> Unit = { Text("https://…") }

internal val acknowledgeLabel: @Composable RowScope.() -> Unit = { Text("知道了") }

internal val retryImportLabel: @Composable RowScope.() -> Unit = { Text("重试导入") }

internal val importResultTitle: @Composable () -> Unit = { Text("书源处理结果") }

internal val deleteLabel: @Composable RowScope.() -> Unit = { Text("删除") }

internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = { Text("取消") }

internal val cacheRetentionNotice: @Composable () -> Unit = { Text("收藏与已读章节缓存仍会保留。未缓存内容需重新导入相同地址的兼容书源后访问。") }

internal val trustAndAllowLabel: @Composable RowScope.() -> Unit = { Text("信任并允许") }

internal val declineLabel: @Composable RowScope.() -> Unit = { Text("暂不允许") }

/**
 * The "\n\n" in the string puts a blank line between the warning's two paragraphs.
 */
internal val rhinoWarning: @Composable () -> Unit = { Text("原生规则可能通过 Rhino 执行 JavaScript，包括 URL 模板与远程请求。仅信任来源后允许。\n\n脚本只能使用受限桥接、公开网络和本源变量；禁止 Java 类导入、本地文件和私有账号数据，并限制执行时间。WebView、验证码及交互式登录不会自动执行。更新源配置后需要重新授权。") }
