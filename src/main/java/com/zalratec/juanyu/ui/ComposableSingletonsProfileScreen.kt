/*
 * Holds fixed composable lambdas for a profile screen: a header block and a footer for a lazy
 * list, plus a label for row content such as a button. Each is an object property, so every access
 * returns the same lambda instance. Colors and type styles are read from MaterialTheme when the
 * lambda runs, except the header's WarmGold.
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsProfileScreen {
    /**
     * A top padding of 16 dp alone separates this footer from the item above; the newline splits
     * it into two lines.
     */
    internal val footerItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "JUANYU\n翻开一页，自有天地。",
            modifier = Modifier.padding(
                start = 0.dp,
                top = 16.dp,
                end = 0.dp,
                bottom = 0.dp
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * Typed as RowScope content so it can fill slots that expect a row lambda, such as a button's
     * content.
     */
    internal val acknowledgeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "知道了")
    }

    /**
     * Only top padding is set (12 then 10 dp) to space the later texts; WarmGold tints only the
     * first label.
     */
    internal val headerItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "YOUR SPACE / 阅读日常",
            color = WarmGold,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = "我的",
            modifier = Modifier.padding(
                start = 0.dp,
                top = 12.dp,
                end = 0.dp,
                bottom = 0.dp
            ),
            style = MaterialTheme.typography.headlineLarge
        )
        Text(
            text = "不必登录，故事只属于你。",
            modifier = Modifier.padding(
                start = 0.dp,
                top = 10.dp,
                end = 0.dp,
                bottom = 0.dp
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
