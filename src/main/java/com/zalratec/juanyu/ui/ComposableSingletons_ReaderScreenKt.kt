package com.zalratec.juanyu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Row-scoped labels for the return-to-shelf and reload actions.
 */
internal object ComposableSingletonsReaderScreen {
    internal val `lambda$1473999182`: @Composable RowScope.() -> Unit = {
        Text(text = "返回书架")
    }

    internal val `lambda$1981868133`: @Composable RowScope.() -> Unit = {
        Text(text = "重新加载")
    }
}
