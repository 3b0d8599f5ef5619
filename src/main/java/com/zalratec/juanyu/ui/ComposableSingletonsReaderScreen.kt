/*
 * Holds the error-state button labels as object vals; ReaderScreen passes them as content, and
 * RowScope matches the Button content slot.
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Row-scoped labels for the return-to-shelf and reload actions.
 */
internal object ComposableSingletonsReaderScreen {
    internal val backToShelfLabel: @Composable RowScope.() -> Unit = {
        Text(text = "返回书架")
    }

    internal val reloadLabel: @Composable RowScope.() -> Unit = {
        Text(text = "重新加载")
    }
}
