/*
 * Renders the book-related pieces of the interface as stateless composables that draw only from
 * their parameters. A book cover is painted procedurally: its colour comes from the book's style
 * number, with shapes drawn on a canvas and the title and author laid over them. When the book has
 * a cover URL, a remotely loaded picture is stacked on top and hides the generated art. The other
 * two pieces are a section heading with an optional trailing action and a centered empty-state
 * panel with an optional button.
 */
package com.zalratec.juanyu.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zalratec.juanyu.data.Book

@Composable
fun BookCover(book: Book, modifier: Modifier = Modifier) {
    val palettes = listOf(
        Color(0xFF385967), Color(0xFF6B7865), Color(0xFFBD9A81),
        Color(0xFF394C69), Color(0xFF72696B), Color(0xFF5D8A8A)
    )
    // The modulo wraps any style number onto the six palette entries. For example, coverStyle 8
    // gives 8 % 6 = 2, which selects the third colour.
    val base = palettes[book.coverStyle % palettes.size]
    // The aspect ratio fixes height to width divided by 0.70. Clipping comes before the
    // background, so the colour and all drawings get rounded corners.
    BoxWithConstraints(modifier = modifier.aspectRatio(0.70f).clip(RoundedCornerShape(7.dp)).background(base)) {
        // Covers narrower than 110dp switch to the tighter padding, spacing and font sizes chosen
        // below.
        val compact = this.maxWidth < 110.dp
        Canvas(modifier = Modifier.fillMaxSize()) {
            // This gradient overlays the base colour, lightening the top slightly and darkening
            // the bottom.
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.07f),
                        Color.Black.copy(alpha = 0.22f)
                    )
                )
            )
            // The circle sits in the upper right, with a radius of 23% of the cover width.
            drawCircle(
                color = Color(0xFFE1CC9E).copy(alpha = 0.6f),
                radius = size.width * 0.23f,
                center = Offset(size.width * 0.82f, size.height * 0.23f)
            )
            // Each successive curve starts and ends 6.5% of the height lower and gets 0.025 more
            // alpha. Index 0 starts at 0.61 of the height with alpha 0.16, and index 5 starts at
            // 0.935 with alpha 0.285.
            repeat(6) { index ->
                drawPath(
                    path = Path().apply {
                        // The path starts 10px left of the edge and ends 10px past the right edge,
                        // so the stroke crosses the full width.
                        moveTo(-10f, size.height * (index * 0.065f + 0.61f))
                        cubicTo(
                            size.width * 0.30f, size.height * (index * 0.065f + 0.4f),
                            size.width * 0.58f, size.height * (index * 0.02f + 0.9f),
                            size.width + 10f, size.height * (index * 0.065f + 0.59f)
                        )
                    },
                    color = Color(0xFFEAE7D8).copy(alpha = index * 0.025f + 0.16f),
                    style = Stroke(width = size.width * 0.007f)
                )
            }
            // A darker strip 3.5% of the width wide, plus a 1px light line at 6%, runs down the
            // left side.
            drawRect(Color.Black.copy(alpha = 0.11f), Offset.Zero, Size(size.width * 0.035f, size.height))
            drawLine(
                Color.White.copy(alpha = 0.19f),
                Offset(size.width * 0.06f, 0f),
                Offset(size.width * 0.06f, size.height),
                1f
            )
        }
        // SpaceBetween keeps the label and title at the top and pushes the author line to the
        // bottom.
        Column(
            modifier = Modifier.fillMaxSize().padding(
                horizontal = if (compact) 9.dp else 12.dp,
                vertical = if (compact) 10.dp else 18.dp
            ),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                // The label shows the style number plus one, padded to two digits. For example,
                // coverStyle 4 shows as "N / 05".
                Text(
                    "N / " + "%02d".format(book.coverStyle + 1),
                    color = Color.White.copy(alpha = 0.62f),
                    fontSize = 8.sp,
                    letterSpacing = 1.sp,
                    maxLines = 1
                )
                Spacer(Modifier.height(if (compact) 7.dp else 12.dp))
                // The title is split into lines of three characters. A seven-character title
                // becomes three lines of 3, 3 and 1.
                Text(
                    book.title.chunked(3).joinToString("\n"),
                    color = Color(0xFFF8F3E5),
                    fontSize = if (compact) 15.sp else 21.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Serif,
                    letterSpacing = if (compact) 1.sp else 2.sp,
                    lineHeight = if (compact) 21.sp else 29.sp
                )
            }
            Text(book.author + "  著", color = Color.White.copy(alpha = 0.75f), fontSize = 9.sp)
        }
        // The image is declared last, so it draws above the canvas and text. A blank URL leaves
        // the generated cover visible.
        if (book.coverUrl.isNotBlank()) {
            // Both cache keys combine sourceId with the URL, so the same URL under two sources is
            // cached as separate entries.
            val request = ImageRequest.Builder(LocalContext.current)
                .data(book.coverUrl)
                .size(420, 600)
                .memoryCacheKey(book.sourceId + "|" + book.coverUrl)
                .diskCacheKey(book.sourceId + "|" + book.coverUrl)
                .build()
            // Crop scales the picture to fill the whole 0.70 box, trimming whatever overflows.
            AsyncImage(
                model = request,
                contentDescription = book.title + "封面",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

@Composable
fun SectionTitle(title: String, subtitle: String? = null, action: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weighted column takes all remaining width, which pushes the action to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 5.dp)
                )
            }
        }
        // When no action is given, nothing is drawn after the text column.
        action?.invoke()
    }
}

@Composable
fun EmptyPanel(title: String, description: String, action: String? = null, onAction: () -> Unit = {}) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("—  N  —", color = WarmGold, fontSize = 28.sp, fontFamily = FontFamily.Serif)
        Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 22.dp))
        Text(
            description,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 10.dp)
        )
        // The button appears only when a label is given. Without a supplied onAction, clicking it
        // does nothing.
        if (action != null) {
            TextButton(onClick = onAction, modifier = Modifier.padding(top = 12.dp)) {
                Text(action)
                Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, Modifier.padding(start = 8.dp).size(17.dp))
            }
        }
    }
}
