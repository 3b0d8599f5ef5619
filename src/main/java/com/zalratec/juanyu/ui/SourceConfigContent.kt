/*
 * Renders the management card for one source config, with its name, optional group, an enable
 * switch, base URL, a fixed status line, a capped list of issues and two action buttons. Each
 * callback comes from a private factory function and is wrapped in remember so the same lambda is
 * reused until its keys change. The authorize and delete buttons do not act directly. They write
 * the config into the caller's authorizing or deleting state, so the caller decides what follows.
 * The switch and both buttons are disabled while model.sourceBusy is true.
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalratec.juanyu.ReaderViewModel
import com.zalratec.juanyu.source.SourceConfig

/** The body shown for a single native-config [SourceConfig]. */
@Composable
internal fun SourceConfigContent(
    config: SourceConfig,
    model: ReaderViewModel,
    authorizing: MutableState<SourceConfig?>,
    deleting: MutableState<SourceConfig?>,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The name column takes weight(1f), so it fills the width left over and pushes the switch
        // to the row's end.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(config.name, style = MaterialTheme.typography.titleMedium)
                // A group that is empty or whitespace-only gets no label, so no blank padded line
                // appears.
                if (config.group.isNotBlank()) {
                    Text(
                        text = config.group,
                        modifier = Modifier.padding(top = 5.dp),
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The switch is also locked for an incompatible config, even when the model is idle.
            Switch(
                checked = config.enabled,
                onCheckedChange = remember(model, config) {
                    SourceToggleAction(model, config)
                },
                enabled = config.compatible && !model.sourceBusy,
            )
        }
        Text(
            text = config.baseUrl,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // This line is the same for every config, whatever its enabled or script state.
        Text(
            text = "原生配置已导入 · 源站尚未验证",
            modifier = Modifier.padding(top = 12.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall,
        )
        // At most 20 problems and warnings are listed.
        for (item in (config.problems + config.warnings).take(20))
            // Problems come before warnings. With 15 problems and 10 warnings, all 15 problems and
            // the first 5 warnings are shown.
            Text("· $item",
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
        TextButton(
            onClick = remember(config, model) {
                // Revoking always applies at once. Granting is held for the notice when the
                // serialized config matches sensitiveScript, or when the match throws, since
                // getOrDefault(true) treats failure as a match. A config containing "eval (" is
                // therefore held, and one with no listed construct is granted directly.
                SourceAuthoriseAction(config, model, authorizing)
            },
            enabled = !model.sourceBusy,
        ) { Text(sourceAuthoriseActionLabel(config)) }
        TextButton(
            onClick = remember(config) { SourceDeleteAction(config, deleting) },
            enabled = !model.sourceBusy,
        ) { Text("删除") }
    }
}

/**
 * The Boolean passed in is the switch's requested new state, applied by config.id.
 */
private fun SourceToggleAction(model: ReaderViewModel, config: SourceConfig): (Boolean) -> Unit {
    return { enabled -> model.setSourceEnabled(config.id, enabled) }
}

/**
 * Sources that need a legal disclosure are stored in authorizing so a notice can be shown first.
 * Others are granted or revoked at once.
 */
private fun SourceAuthoriseAction(
    config: SourceConfig,
    model: ReaderViewModel,
    authorizing: MutableState<SourceConfig?>,
): () -> Unit = {
    if (scriptNoticeRequired(config)) authorizing.value = config else model.allowSourceScripts(config.id, !config.scriptsAllowed)
}

// The constructs the script notice names: Java classes, reflection, commands, dynamic evaluation.
private val sensitiveScript = Regex("""java\.|Packages\.|reflect|getRuntime|ProcessBuilder|\beval\s*\(|new\s+Function""", RegexOption.IGNORE_CASE)

/** Granting scripts to a source whose rules hold [sensitiveScript] shows the notice; revoking never does. */
private fun scriptNoticeRequired(config: SourceConfig): Boolean =
    !config.scriptsAllowed && runCatching { sensitiveScript.containsMatchIn(config.serialized()) }.getOrDefault(true)

/**
 * The label follows the current grant, offering revocation only when scripts are already allowed.
 */
private fun sourceAuthoriseActionLabel(config: SourceConfig): String =
    if (config.scriptsAllowed) "撤销脚本授权" else "允许执行源脚本"

// Marks the source as pending deletion so a confirmation can be shown.
private fun SourceDeleteAction(
    config: SourceConfig,
    deleting: MutableState<SourceConfig?>,
): () -> Unit = {
    deleting.value = config
}
