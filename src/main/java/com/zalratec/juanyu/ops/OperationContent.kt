/*
 * An immutable snapshot of operations data: a revision number plus banner, recommendation and
 * config-entry lists, all empty by default.
 */
package com.zalratec.juanyu.ops

import com.nornevio.sdk.AppOpsAd
import com.nornevio.sdk.AppOpsConfig

internal data class OperationContent(
    val revision: Long = 0L,
    val banners: List<AppOpsAd> = emptyList(),
    val recommendations: List<AppOpsAd> = emptyList(),
    val entries: List<AppOpsConfig.Entry> = emptyList()
)
