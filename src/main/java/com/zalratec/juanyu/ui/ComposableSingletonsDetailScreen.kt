/*
 * Holds three composable lambdas as object properties, so each is created once and the same
 * instance can be passed to Compose slots each recomposition. Slots here mean a title, a
 * navigation icon or a list item.
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared stateless composable lambdas used by DetailScreen.
internal object ComposableSingletonsDetailScreen {
    /**
     * The style is read from MaterialTheme at call time, so the text follows whatever theme wraps
     * the caller.
     */
    internal val titleText: @Composable () -> Unit = {
        Text(
            text = "书籍详情",
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the content description gives
     * screen readers a label.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回",
        )
    }

    /**
     * The LazyItemScope receiver fits a lazy list's item() slot, and the divider colour comes from
     * the theme's outlineVariant.
     */
    internal val dividerItem: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
