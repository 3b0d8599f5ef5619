/*
 * Holds one chapter's text as paragraphs, together with its Chapter entry.
 */
package com.zalratec.juanyu.data

data class ChapterContent(
    val chapter: Chapter,
    val paragraphs: List<String>
)
