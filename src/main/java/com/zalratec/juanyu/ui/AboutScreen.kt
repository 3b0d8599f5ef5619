/*
 * Draws the about screen as a Scaffold whose top bar back icon calls onBack, above a centered
 * LazyColumn with three items. The first item is the brand block, built from an icon, resource
 * strings and a version label. The second is the introduction text. The third is a card that calls
 * onLicenses when tapped. The screen holds no state of its own; navigation is left to the two
 * callbacks.
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalratec.juanyu.R

/** Brand, version and introduction, with the way to the licences. System back is the app's. */
@Composable
fun AboutScreen(onBack: () -> Unit, onLicenses: () -> Unit) {
    // The container and the top bar both use the background color, so the bar does not stand out
    // from the page below it.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text("关于卷屿", style = MaterialTheme.typography.titleMedium) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier.padding(padding),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The Scaffold padding is applied first, so the list starts below the top bar. Inside
            // that, 24 dp content padding and 24 dp gaps separate the three items.
            item {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The content description is null because the brand name text right below
                    // already names the app. The padding comes before size, so the 12 dp gap sits
                    // outside the 88 dp square and the 22 dp clip rounds only the image.
                    Image(
                        painterResource(R.drawable.juanyu_brand_icon),
                        null,
                        Modifier.padding(top = 12.dp).size(88.dp).clip(RoundedCornerShape(22.dp)),
                    )
                    // Each line sets only its top padding, giving gaps of 18, 4, 14 and 6 dp
                    // between the icon and the four texts.
                    Text(stringResource(R.string.brand_name), Modifier.padding(top = 18.dp), style = MaterialTheme.typography.headlineLarge)
                    Text(stringResource(R.string.brand_english), Modifier.padding(top = 4.dp), color = WarmGold, style = MaterialTheme.typography.labelSmall)
                    Text(stringResource(R.string.brand_slogan), Modifier.padding(top = 14.dp), style = MaterialTheme.typography.titleMedium)
                    // Unlike the other labels, the version label is a literal in code rather than
                    // a string resource.
                    Text("V1.0.1", Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
            // Start alignment keeps the wrapped lines of the introduction aligned to one edge,
            // unlike the centered brand block.
            item {
                Text(
                    stringResource(R.string.about_intro),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Start,
                )
            }
            item {
                // Passing onClick to Surface makes the whole rounded card the tap target, not only
                // its text.
                Surface(onClick = onLicenses, shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                    Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Description, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
                        // weight(1f) gives the label all the width left over, which pushes the
                        // arrow icon to the far edge. Both icons have null descriptions because
                        // this label names the row.
                        Text("开源许可与版权声明", Modifier.padding(start = 14.dp).weight(1f), style = MaterialTheme.typography.titleMedium)
                        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(17.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}
