/*
 * Page text range, end exclusive, with its top and bottom pixels.
 */
package com.zalratec.juanyu.reader

data class ReaderPage(
    val start: Int,
    val end: Int,
    val top: Int,
    val bottom: Int
)
