/*
 * Pairs an ad with its loaded painter and a ratio value.
 */
package com.zalratec.juanyu.ops

import androidx.compose.ui.graphics.painter.Painter
import com.nornevio.sdk.AppOpsAd

internal data class LoadedBanner(
    val ad: AppOpsAd,
    val painter: Painter,
    val ratio: Float
)
