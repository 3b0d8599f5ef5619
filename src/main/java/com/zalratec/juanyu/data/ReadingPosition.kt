/*
 * An immutable reading location whose fields default to zero, except textOffset, which defaults to
 * -1.
 */
package com.zalratec.juanyu.data

data class ReadingPosition(
    val chapter: Int = 0,
    val paragraph: Int = 0,
    val offset: Int = 0,
    val progress: Float = 0f,
    val chapterId: String = "",
    val textOffset: Int = -1,
    val page: Int = 0
)
