/*
 * Shows a bottom sheet for editing reader settings: font size, line spacing, margin, page-turn
 * mode and paper colour. Every control builds a new ReaderSettings with copy, changing one field,
 * and passes it to onChange. The sheet keeps no state of its own, so a control only moves when the
 * caller passes the updated settings back in. PaperColors and PaperInk are parallel lists, and the
 * swatch row reads both at the same theme index. SettingSlider puts a title and its value label in
 * one row above a Slider.
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalratec.juanyu.data.ReaderSettings

/** 阅读纸张色（不随系统深浅色变） */
val PaperColors = listOf(
    Color(0xFFFCFBF7),   // 暖白
    Color(0xFFF1E7D3),   // 米黄
    Color(0xFFE3ECDD),   // 浅绿
    Color(0xFF202629)    // 深灰
)

/** 各纸张对应的文字色 */
val PaperInk = listOf(
    Color(0xFF303739),
    Color(0xFF413B30),
    Color(0xFF344136),
    Color(0xFFCED2CE)
)

/** 设置底栏：字号 / 行距 / 边距 / 翻页模式 / 阅读纸张色。 */
@Composable
fun ReaderSettingsSheet(
    settings: ReaderSettings,
    onChange: (ReaderSettings) -> Unit,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The column scrolls vertically, so the whole sheet stays reachable when the screen is too
        // short for it.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp)
        ) {
            Text(
                "让阅读更合心意",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(bottom = 24.dp)
            )

            // With 13 steps over 16..30 the slider has 15 stops, one sp apart, so toInt() shows
            // the snapped value exactly.
            SettingSlider("字号", "${settings.fontSize.toInt()} sp",
                settings.fontSize, 16f..30f, 13) {
                onChange(settings.copy(fontSize = it))
            }
            // With 7 steps over 1.4..2.2 there are 9 stops, 0.1 apart; for example, the third stop
            // is 1.6 and shows as "1.6 倍".
            SettingSlider("行距", "%.1f 倍".format(settings.lineHeight),
                settings.lineHeight, 1.4f..2.2f, 7) {
                onChange(settings.copy(lineHeight = it))
            }
            // With 11 steps over 16..40 there are 13 stops, 2 dp apart: 16, 18, up to 40.
            SettingSlider("页边距", "${settings.margin.toInt()} dp",
                settings.margin, 16f..40f, 11) {
                onChange(settings.copy(margin = it))
            }

            Text("翻页方式", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The list index is the stored pageMode value (0 is the first label, 1 the
                // second). Reordering the labels would change what values that are already stored
                // mean.
                listOf("仿真翻页", "上下滚动").forEachIndexed { i, label ->
                    FilterChip(
                        selected = settings.pageMode == i,
                        onClick = { onChange(settings.copy(pageMode = i)) },
                        label = { Text(label) }
                    )
                }
            }

            Text(
                "阅读纸张",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = 8.dp, bottom = 16.dp)
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // These four labels must stay in the same order and count as PaperColors and
                // PaperInk. Index i reads both lists, so an extra label without a matching colour
                // would index past their end.
                listOf("暖白", "米黄", "浅绿", "深灰").forEachIndexed { i, label ->
                    Column(
                        Modifier
                            .clickable { onChange(settings.copy(theme = i)) }
                            .padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The selected swatch gets a 2 dp border in the primary colour; the others
                        // get 1 dp in the outline colour.
                        Box(
                            Modifier
                                .size(46.dp)
                                .background(PaperColors[i], CircleShape)
                                .border(
                                    if (settings.theme == i) 2.dp else 1.dp,
                                    if (settings.theme == i)
                                        MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.outline,
                                    CircleShape
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The glyph uses the paper's own ink colour, so it stays readable on
                            // the dark fourth swatch as well as on the light ones.
                            Text(
                                if (settings.theme == i) "✓" else "文",
                                color = PaperInk[i]
                            )
                        }
                        Text(label, style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(top = 8.dp))
                    }
                }
            }
            Text(
                "偏好会自动保存在本机",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 20.dp)
            )
        }
    }
}

/**
 * steps counts only the stops between the two ends, so n steps give n + 2 selectable values,
 * evenly spaced across range.
 */
@Composable
private fun SettingSlider(
    title: String,
    valueLabel: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    onChange: (Float) -> Unit
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        Text(title, modifier = Modifier.weight(1f))
        Text(valueLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // onChange fires for each value change while dragging, so the caller receives a new settings
    // copy for each change, not just one when the drag ends.
    Slider(value = value, onValueChange = onChange, valueRange = range, steps = steps)
}
