package com.zalratec.juanyu.source

import com.zalratec.juanyu.data.Book

/** 一轮在线搜索的快照：已找到的书、各源失败原因（按 source id）、仍在等待的源数。 */
data class SearchBatch(
    val books: List<Book> = emptyList(),
    val failures: Map<String, String> = emptyMap(),
    val pending: Int = 0,
    val finished: Boolean = false,
)
