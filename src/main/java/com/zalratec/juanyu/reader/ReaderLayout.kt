/*
 * Holds a measured chapter: its text, layout, pages and measured size.
 */
package com.zalratec.juanyu.reader

import android.text.StaticLayout

data class ReaderLayout(
    val document: ReaderDocument,
    val layout: StaticLayout,
    val pages: List<ReaderPage>,
    val width: Int,
    val height: Int
)
