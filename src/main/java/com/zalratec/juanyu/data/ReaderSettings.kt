/*
 * Holds reader display preferences with defaults. normalized() returns a copy with every field
 * clamped into its allowed range.
 */
package com.zalratec.juanyu.data

import kotlin.ranges.coerceIn

data class ReaderSettings(
    val fontSize: Float = 20f,
    val lineHeight: Float = 1.8f,
    val margin: Float = 24f,
    val theme: Int = 1,
    val pageMode: Int = 0
) {
    /**
     * For example, fontSize 50f becomes 30f, theme -1 becomes 0, and pageMode 5 becomes 1.
     */
    fun normalized(): ReaderSettings {
        return copy(
            fontSize = fontSize.coerceIn(16f, 30f),
            lineHeight = lineHeight.coerceIn(1.4f, 2.2f),
            margin = margin.coerceIn(16f, 40f),
            theme = theme.coerceIn(0, 3),
            pageMode = pageMode.coerceIn(0, 1)
        )
    }
}
