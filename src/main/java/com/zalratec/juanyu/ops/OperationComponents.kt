/*
 * Renders ad and entry content from the ops SDK as Compose UI: an image banner, a recommendation
 * card and a grid of entry buttons, each marked with a promotion label. They all read the same
 * composition locals: LocalOperations (when null, nothing is drawn), the page, the page-active
 * flag, the action handler and the image loader. Showing a banner takes two steps:
 * rememberLoadedBanner loads and measures the image, and OperationBanner is then called with the
 * resulting LoadedBanner. Every click runs the same path: check the active flags, ask
 * ops.acceptClick, resolve the item again through ops, record the click on ops.client, then run
 * the action.
 */
package com.zalratec.juanyu.ops

import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.nornevio.sdk.AppOpsAd
import com.nornevio.sdk.AppOpsConfig

/**
 * Returns null until the ad exists and its image has loaded with positive dimensions; otherwise it
 * returns a LoadedBanner whose ratio is width over height, so a 1200x400 image gives 3.0. Reading
 * painter.state subscribes this function to the load, so the result turns from null into a banner
 * once the load succeeds.
 */
@Composable
internal fun rememberLoadedBanner(ad: AppOpsAd?): LoadedBanner? {
    ad ?: return null
    val context = LocalContext.current
    // Keyed on id and URL, so the request and its load are rebuilt only when either changes. The
    // fixed 1600x1600 size lets the load start without a layout size, which matters because this
    // painter is never drawn before the load succeeds.
    val request = remember(ad.id, ad.imageUrl) {
        ImageRequest.Builder(context)
            .data(ad.imageUrl)
            .size(1600, 1600)
            .crossfade(false)
            .build()
    }
    val painter = rememberAsyncImagePainter(
        model = request,
        imageLoader = LocalOperationImages.current,
        contentScale = ContentScale.Fit
    )
    // Only a successfully loaded image with a real size yields a banner.
    val drawable = (painter.state as? AsyncImagePainter.State.Success)?.result?.drawable
        ?: return null
    // Drawables without an intrinsic size report -1, and a zero or negative side would make the
    // ratio zero, negative or infinite, which breaks the height division in OperationBanner.
    if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return null

    return LoadedBanner(ad, painter, drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight)
}

/**
 * Draws a loaded banner at a height derived from its ratio, reports its exposure and handles
 * clicks when the ad has an action.
 */
@Composable
internal fun OperationBanner(banner: LoadedBanner) {
    val ops = LocalOperations.current ?: return
    val page = LocalOperationPage.current
    val active = LocalOperationActive.current
    val performAction = LocalOperationAction.current
    val ad = banner.ad
    // The lambda is rebuilt whenever active, ops, ad or the handler changes, so it never acts on a
    // stale flag. SystemClock.elapsedRealtime is monotonic, so the time given to acceptClick is
    // not shifted by wall-clock changes.
    val onClick = remember(active, ops, ad, performAction) {
        {
            if (active && ops.acceptClick(SystemClock.elapsedRealtime())) {
                // The ad is looked up again and the click uses the returned version and its
                // action. A null result, or a latest ad with no action, drops the click
                // unrecorded, and the click is always recorded before the action runs.
                ops.currentAd(ad)?.let { latest ->
                    latest.action?.let { action ->
                        ops.client.recordAdClick(latest)
                        performAction(action)
                    }
                }
                Unit
            } }
    }
    // For example, at 360 dp wide a ratio of 3.0 gives 120 dp, a ratio of 1.0 gives 360 dp clamped
    // down to 180, and a ratio of 8.0 gives 45 dp raised to 64.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Height follows the image ratio, clamped to 64..180 dp.
        val height = (maxWidth / banner.ratio).coerceIn(64.dp, 180.dp)
        Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            // The clip matches the Surface corners so the image stays inside them. The exposure
            // identity pairs the ad id with the content revision, and its remembered report calls
            // ops.impression for this page and ad. Clicks attach only when the displayed ad has an
            // action, while the handler still checks the latest ad's action.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(height)
                    .clip(RoundedCornerShape(18.dp))
                    .operationExposure(
                        identity = listOf(ad.id, ops.content.revision),
                        report = remember(ops, page, ad) { { ops.impression(page, ad) } }
                    )
                    .then(if (ad.action != null) Modifier.clickable(onClick = onClick) else Modifier),
                contentAlignment = Alignment.TopStart
            ) {
                // Fit scaling letterboxes the image instead of cropping it when the clamp changes
                // the height. Without a title, a fixed promotion string serves as the description.
                Image(
                    painter = banner.painter,
                    contentDescription = ad.title ?: "推广横幅",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
                // Promotion label in the top-right corner of the banner.
                PromotionLabel(
                    ad.label,
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                )
            }
        }
    }
}

/**
 * Shows an ad as a card with an optional thumbnail, a label, a title, a description and a
 * call-to-action. This card's own active flag gates both exposure and clicks, and clicks also need
 * the page-active flag.
 */
@Composable
fun OperationRecommendation(ad: AppOpsAd, active: Boolean) {
    val ops = LocalOperations.current ?: return
    val page = LocalOperationPage.current
    val pageActive = LocalOperationActive.current
    val performAction = LocalOperationAction.current
    // Same click path as the banner, also requiring pageActive and rebuilt when either flag
    // changes.
    val onClick = remember(active, pageActive, ops, ad, performAction) {
        {
            if (active && pageActive && ops.acceptClick(SystemClock.elapsedRealtime())) {
                ops.currentAd(ad)?.let { latest ->
                    latest.action?.let { action ->
                        ops.client.recordAdClick(latest)
                        performAction(action)
                    }
                }
                Unit
            }
        }
    }
    // Unlike the banner, this passes the card's active flag to operationExposure.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .operationExposure(
                identity = listOf(ad.id, ops.content.revision),
                active = active,
                report = remember(ops, page, ad) { { ops.impression(page, ad) } }
            ),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            Modifier.padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null or blank URL skips the thumbnail entirely.
            ad.imageUrl?.takeIf { it.isNotBlank() }?.let { imageUrl ->
                val context = LocalContext.current
                // Converts 72 dp to pixels for the current density, for example 216 px at density
                // 3.0, so the decode matches the drawn size.
                val side = with(LocalDensity.current) { 72.dp.roundToPx() }
                val painter = rememberAsyncImagePainter(
                    // The request carries the thumbnail's size: left to the painter, the loader
                    // would wait for a draw that only a successful load brings.
                    model = remember(imageUrl, side) { ImageRequest.Builder(context).data(imageUrl).size(side).build() },
                    imageLoader = LocalOperationImages.current
                )
                // While loading or after a failure nothing is placed here, so the text column
                // takes the whole row instead of leaving a 72 dp gap.
                if (painter.state is AsyncImagePainter.State.Success) {
                    Image(
                        painter = painter,
                        contentDescription = null,
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Fit
                    )
                }
            }
            // weight(1f) gives the column the width left after the thumbnail and the 14 dp
            // spacing.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                PromotionLabel(ad.label)
                Text(
                    ad.title.orEmpty(),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Blank descriptions are skipped, like blank URLs.
                ad.description?.takeIf { it.isNotBlank() }?.let { description ->
                    Text(
                        description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The call-to-action button only shows when the ad has an action.
                if (ad.action != null) {
                    TextButton(
                        onClick = onClick,
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // Missing or blank button text falls back to a fixed string.
                        Text(ad.buttonText?.takeIf { it.isNotBlank() } ?: "查看详情")
                        Icon(
                            Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                            null,
                            Modifier.size(16.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lays out entries as outlined buttons, at most two per row, with the same click gating as the ad
 * components.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OperationEntries(
    entries: List<AppOpsConfig.Entry>,
    active: Boolean
) {
    val ops = LocalOperations.current ?: return
    val pageActive = LocalOperationActive.current
    val performAction = LocalOperationAction.current
    Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
        FlowRow(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            maxItemsInEachRow = 2
        ) {
            // key(entry.id) ties each button's composition, including its remembered click lambda,
            // to the entry id, so that state follows an entry when the list is reordered.
            entries.forEach { entry ->
                key(entry.id) {
                    OutlinedButton(
                        // Entries share each row's width equally.
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                        shape = RoundedCornerShape(14.dp),
                        onClick = remember(active, pageActive, ops, entry, performAction) {
                            {
                                // ops.currentEntry resolves the entry again, and a null result
                                // drops the click. Otherwise the click is recorded through
                                // recordPageEntryClick before the latest entry's action runs,
                                // while the button keeps showing the title passed in.
                                if (active && pageActive && ops.acceptClick(SystemClock.elapsedRealtime())) {
                                    ops.currentEntry(entry)?.let { latest ->
                                        ops.client.recordPageEntryClick(latest)
                                        performAction(latest.action)
                                    }
                                    Unit
                                }
                            }
                        }
                    ) {
                        // At most two lines; longer titles end with an ellipsis.
                        Text(
                            entry.title,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}

/**
 * A null or blank label shows the bare promotion word, and a label that already contains it is
 * shown as is. Any other label is prefixed, so "新品" becomes "推广 · 新品" and the word always appears.
 */
@Composable
private fun PromotionLabel(label: String?, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(5.dp),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Text(
            label?.takeIf { it.isNotBlank() }?.let { value ->
                if ("推广" in value) value else "推广 · $value"
            } ?: "推广",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
