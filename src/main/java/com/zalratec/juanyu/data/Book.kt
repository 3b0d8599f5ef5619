/*
 * Immutable record of one book's identity, display text, origin links and reading metadata; every
 * field after coverStyle has a default value.
 */
package com.zalratec.juanyu.data

data class Book(
    val id: String,
    val title: String,
    val author: String,
    val category: String,
    val description: String,
    val coverStyle: Int,
    val wordCount: String = "约 1 万字",
    val source: String = "卷屿原创演示 · 本地离线",
    val sourceId: String = "novelnext.original",
    val detailUrl: String = "",
    val coverUrl: String = "",
    val tocUrl: String = "",
    val lastReadAt: Long = 0L,
    val nativeState: String = "",
    val identityVersion: Int = 0
)
