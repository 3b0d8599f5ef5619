/*
 * Holds fixed composable lambdas for a licenses screen: a back-arrow icon and three text items for
 * a lazy list (an intro, a GPL-3.0 source notice and a loading placeholder). Each is an object
 * property, so every access returns the same lambda instance.
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLicensesScreen {
    /**
     * The content description labels the icon for screen readers, and the AutoMirrored arrow flips
     * in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回"
        )
    }

    internal val licensesIntroItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "感谢开源作者的贡献。各组件的原始许可、版权和来源声明保留如下。",
            style = MaterialTheme.typography.bodyLarge
        )
    }

    internal val noticeItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "本应用包含 GPL-3.0 许可组件；对外分发时须依相应许可提供对应源码，并遵守其他组件的许可与版权要求。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * With no style or color given, this text uses the surrounding default text style.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Text(text = "正在读取…")
    }
}
