/*
 * Lays a chapter out once in a StaticLayout and pages it from that layout's own line metrics.
 * measure builds the ReaderDocument and styles the title and paragraphs with spans. It then passes
 * each line's start, top and bottom to PageBreaks.ranges.
 */
package com.zalratec.juanyu.reader

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.LeadingMarginSpan
import android.text.style.LineHeightSpan
import android.text.style.StyleSpan
import com.zalratec.juanyu.data.ChapterContent
import com.zalratec.juanyu.data.ReaderSettings

/** 用同一个 StaticLayout 量行并切页。 */
object ReaderPagination {
    fun measure(
        content: ChapterContent,
        settings: ReaderSettings,
        width: Int,
        height: Int,
        density: Float,
        fontScale: Float,
        ink: Int
    ): ReaderLayout {
        val document = ReaderDocument.from(content)
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            // fontSize is scaled by density and fontScale: 18 at density 2 and scale 1 gives 36px.
            textSize = settings.fontSize * density * fontScale
            typeface = Typeface.SERIF
            color = ink
        }
        val styled = SpannableString(document.text)
        // The title span runs through its line break and is 5 fontSize units larger than body
        // text.
        styled.setSpan(
            AbsoluteSizeSpan(((settings.fontSize + 5) * density * fontScale).toInt()),
            0,
            document.headingEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        styled.setSpan(StyleSpan(Typeface.BOLD), 0, document.headingEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        styled.setSpan(
            GapSpan(document.headingEnd, (32 * density).toInt()),
            0,
            document.headingEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        document.starts.forEachIndexed { index, paragraphStart ->
            val paragraphEnd = document.starts.getOrElse(index + 1) { document.text.lastIndexOf("— 本章完 —") }
            if (paragraphEnd > paragraphStart) {
                styled.setSpan(
                    LeadingMarginSpan.Standard((paint.textSize * 2).toInt(), 0),
                    paragraphStart,
                    paragraphEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                styled.setSpan(
                    GapSpan(paragraphEnd, (settings.fontSize * 0.8f * density).toInt()),
                    paragraphStart,
                    paragraphEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        val metrics = paint.fontMetrics
        // Extra spacing brings each line to lineHeight times text size and is never negative, so
        // lines never shrink below the font's own height. For example, 36px at 1.6 with a 42px
        // font adds 15.6px.
        val extra = (paint.textSize * settings.lineHeight - (metrics.descent - metrics.ascent)).coerceAtLeast(0f)
        val builder = StaticLayout.Builder.obtain(styled, 0, styled.length, paint, width.coerceAtLeast(1))
            .setIncludePad(false)
            .setLineSpacing(extra, 1f)
            .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
        // Inter-word justification exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD)
        }
        val layout = builder.build()
        val pages = PageBreaks.ranges(
            IntArray(layout.lineCount) { layout.getLineStart(it) },
            IntArray(layout.lineCount) { layout.getLineTop(it) },
            IntArray(layout.lineCount) { layout.getLineBottom(it) },
            styled.length,
            height.coerceAtLeast(1)
        )
        return ReaderLayout(document, layout, pages, width, height)
    }

    /**
     * Grows the descent and bottom of the line that reaches end, so the gap below a title or
     * paragraph is counted in getLineBottom and thus in page breaks.
     */
    private class GapSpan(val end: Int, val extra: Int) : LineHeightSpan {
        override fun chooseHeight(
            text: CharSequence,
            start: Int,
            lineEnd: Int,
            spanStartVertical: Int,
            lineHeight: Int,
            fontMetricsInt: Paint.FontMetricsInt
        ) {
            if (lineEnd >= end) {
                fontMetricsInt.descent += extra
                fontMetricsInt.bottom += extra
            }
        }
    }
}
