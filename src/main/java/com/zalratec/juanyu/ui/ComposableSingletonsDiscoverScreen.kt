/*
 * Keeps fixed icons, labels and an empty-result panel for a search UI as object-level composable
 * lambdas, built once when the object is initialized. Each lambda's receiver type decides where it
 * fits: plain () -> Unit for slot parameters such as placeholders and icons, RowScope for button
 * content, and LazyItemScope for a lazy-list item().
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowCircleRight
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared stateless composable lambdas used by DiscoverScreen.
internal object ComposableSingletonsDiscoverScreen {
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(
            text = "书名、作者，或一种心情",
        )
    }

    /**
     * A null contentDescription marks this icon as decorative, so accessibility services skip it.
     */
    internal val searchLeadingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
        )
    }

    internal val submitSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowCircleRight,
            contentDescription = "提交搜索",
        )
    }

    /**
     * This label and cancelLabel differ only in text, and both take RowScope to sit inside button
     * content.
     */
    internal val cancelSearchLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消搜索",
        )
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
        )
    }

    /**
     * Passes two strings positionally to EmptyPanel, so its parameter order decides where each
     * string appears.
     */
    internal val noResultsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyPanel(
            "暂时没有找到结果",
            "可以换个关键词试试。",
        )
    }

    internal val loadMoreLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "加载更多",
        )
    }

    internal val clearHistoryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = "清空搜索历史",
        )
    }

    internal val backToSearchLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "返回搜索",
        )
    }
}
