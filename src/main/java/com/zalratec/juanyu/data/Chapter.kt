/*
 * Immutable chapter entry pairing an id and title with its index.
 */
package com.zalratec.juanyu.data

data class Chapter(
    val id: String,
    val title: String,
    val index: Int
)
