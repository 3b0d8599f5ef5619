/*
 * Orders chapters for display, as a reversed view when descending.
 */
package com.zalratec.juanyu.ui

import com.zalratec.juanyu.data.Chapter

fun chapterDisplayOrder(chapters: List<Chapter>, descending: Boolean): List<Chapter> =
    if (descending) chapters.asReversed() else chapters
