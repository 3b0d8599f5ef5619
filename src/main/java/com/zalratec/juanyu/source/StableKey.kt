package com.zalratec.juanyu.source

import java.security.MessageDigest

/** 以 SHA-256 十六进制串生成稳定键。 */
fun stableKey(value: String): String {
    // Kotlin encodes as UTF-8, and the result is always 64 lowercase hex characters.
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
    return digest.joinToString("") { "%02x".format(it) }
}

/** 在线书籍 ID 由书源 ID 与链接共同决定。 */
fun onlineBookId(sourceId: String, url: String): String = "online_" + stableKey("$sourceId|$url")
