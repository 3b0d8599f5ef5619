/*
 * Wraps the ads client, republishes its snapshot and trimmed content as Compose state on each
 * sync, records impressions and throttles clicks. Each list fetch falls back to empty if it
 * throws, and banners and recommendations keep at most their first item.
 */
package com.zalratec.juanyu.ops

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nornevio.sdk.AppOpsAd
import com.nornevio.sdk.AppOpsClient
import com.nornevio.sdk.AppOpsConfig

class Operations(
    val client: AppOpsClient,
) {
    internal var content by mutableStateOf(OperationContent())
        private set
    var snapshot by mutableStateOf(client.getSnapshot())
        private set

    internal val exposures = ExposureLedger()
    /**
     * Long.MIN_VALUE means no click has been accepted yet, so the first click always passes.
     */
    private var lastClick = Long.MIN_VALUE

    fun sync() {
        snapshot = client.getSnapshot()
        val config = snapshot.config
        content = OperationContent(
            revision = config?.revision ?: 0L,
            banners = runCatching { client.getPrimaryBanners().take(1) }.getOrDefault(emptyList()),
            recommendations = runCatching { client.getPrimaryRecommendations().take(1) }.getOrDefault(emptyList()),
            entries = runCatching { client.getPageEntries() }.getOrDefault(emptyList()),
        )
    }

    fun currentAd(ad: AppOpsAd): AppOpsAd? = client.getActiveAd(ad.slotKey, ad.id)

    fun currentEntry(entry: AppOpsConfig.Entry): AppOpsConfig.Entry? =
        client.getPageEntries().firstOrNull { it.id == entry.id }

    fun impression(page: String, ad: AppOpsAd) {
        // Skips ads the client no longer returns and cases with no config revision. The key
        // combines revision, slot and ad id, so a new revision produces a new key for the same ad.
        val current = currentAd(ad) ?: return
        val revision = client.getConfig()?.revision ?: return
        exposures.once(page, "$revision|${current.slotKey}|${current.id}") {
            client.recordAdImpression(current)
        }
    }

    // Ignores clicks arriving within 600 ms of the last accepted one.
    fun acceptClick(now: Long): Boolean =
        if (lastClick != Long.MIN_VALUE && now - lastClick < 600L) {
            false
        } else {
            lastClick = now
            true
        }
}
