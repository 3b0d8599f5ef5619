/*
 * Turns each AppOpsAction into a platform effect: opening an https link, copying text, joining a
 * QQ group, showing a QR dialog or moving to an internal route. OperationActions builds one
 * handler lambda and hands it to everything inside content through LocalOperationAction. The
 * handler writes two state values, qrAction and qqHelpNumber, which decide whether the two dialogs
 * drawn after content are shown, and every way of dismissing a dialog sets its value back to null.
 * copyText is shared by the handler and both dialogs.
 */
package com.zalratec.juanyu.ops

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.nornevio.sdk.AppOpsAction

/**
 * The default handler does nothing, so actions fired by composables outside OperationActions are
 * dropped without any error.
 */
val LocalOperationAction = staticCompositionLocalOf<(AppOpsAction) -> Unit> {
    {}
}

@Composable
fun OperationActions(
    onRoute: (String) -> Unit,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // Walks the ContextWrapper chain to find the hosting Activity.
    val activity = remember(context) {
        // The chain stops at a context that is not a ContextWrapper, or whose base context is
        // itself, so a self-wrapping context cannot loop forever; activity stays null if no
        // Activity is found.
        generateSequence(context) { current ->
            (current as? ContextWrapper)?.baseContext?.takeIf { it !== current }
        }.filterIsInstance<Activity>().firstOrNull()
    }
    var qrAction by remember { mutableStateOf<AppOpsAction.ShowQr?>(null) }
    var qqHelpNumber by remember { mutableStateOf<String?>(null) }
    val currentRoute by rememberUpdatedState(onRoute)
    // currentRoute is a key here, so passing a new onRoute rebuilds host and provides a new value
    // to the content.
    val host: (AppOpsAction) -> Unit = remember(activity, context, currentRoute) {
        { action: AppOpsAction ->
            try {
                when (action) {
                    is AppOpsAction.OpenUrl -> {
                        val uri = Uri.parse(action.url)
                        if (uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()) {
                            activity?.startActivity(
                                Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
                            )
                        }
                    }
                    is AppOpsAction.CopyText -> copyText(context, action.text)
                    is AppOpsAction.JoinQqGroup -> {
                        // With no activity the let yields null, which falls into else and shows
                        // the help dialog, as any other result does.
                        when (activity?.let { action.openOrCopy(it) }) {
                            AppOpsAction.JoinQqGroup.Result.OPEN_REQUESTED -> Unit
                            AppOpsAction.JoinQqGroup.Result.COPIED -> {
                                Toast.makeText(context, "群号已复制，请在 QQ 内搜索加入", Toast.LENGTH_SHORT).show()
                            }
                            else -> qqHelpNumber = action.groupNumber
                        }
                    }
                    is AppOpsAction.ShowQr -> qrAction = action
                    is AppOpsAction.OpenInternal -> {
                        // Route ids missing from JuanyuAppOps.routes are ignored, so onRoute only
                        // receives listed ids.
                        if (action.routeId in JuanyuAppOps.routes) currentRoute(action.routeId)
                    }
                }
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "没有可打开链接的应用", Toast.LENGTH_SHORT).show()
            } catch (e: SecurityException) {
                Toast.makeText(context, "系统暂时无法打开此内容", Toast.LENGTH_SHORT).show()
            }
        }
    }
    CompositionLocalProvider(LocalOperationAction provides host, content = content)

    // The copy button leaves the dialog open; only close or dismissal clears qrAction.
    qrAction?.let { qr ->
        AlertDialog(
            onDismissRequest = { qrAction = null },
            confirmButton = { TextButton(onClick = { qrAction = null }) { Text("关闭") } },
            dismissButton = {
                qr.copyText?.let { copy ->
                    TextButton(onClick = { copyText(context, copy) }) { Text("复制信息") }
                }
            },
            title = { Text(qr.title) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Height is capped at 240dp and the column scrolls, so a long description
                    // stays reachable under a tall image.
                    AsyncImage(
                        model = qr.imageUrl,
                        contentDescription = "二维码",
                        imageLoader = LocalOperationImages.current,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 240.dp)
                    )
                    Text(qr.description)
                    qr.hint?.let { Text(it) }
                }
            }
        )
    }

    // Appears only as the QQ fallback; the copy button clears the state after copying, so one tap
    // copies the number and closes the dialog.
    qqHelpNumber?.let { number ->
        AlertDialog(
            onDismissRequest = { qqHelpNumber = null },
            title = { Text("加入作者 QQ 群") },
            text = { Text("可在 QQ 内搜索群号 $number。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        copyText(context, number)
                        qqHelpNumber = null
                    }
                ) { Text("复制群号") }
            },
            dismissButton = { TextButton(onClick = { qqHelpNumber = null }) { Text("取消") } }
        )
    }
}

/**
 * If getSystemService returns null, the copy is skipped with no message; only a SecurityException
 * shows a toast.
 */
private fun copyText(context: Context, text: String) {
    try {
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("卷屿", text))
    } catch (e: SecurityException) {
        Toast.makeText(context, "暂时无法复制", Toast.LENGTH_SHORT).show()
    }
}
