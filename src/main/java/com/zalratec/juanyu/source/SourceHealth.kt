/*
 * Keeps per-source health entries in one JSON object keyed by source id, loaded once and written
 * back to disk after every record call; rank reads these entries to skip sources in backoff, and
 * failureType turns an exception into a label that callers may pass to record.
 */
package com.zalratec.juanyu.source

import com.zalratec.juanyu.data.JsonDiskStore
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlin.math.min
import kotlinx.coroutines.TimeoutCancellationException
import org.json.JSONObject

/** 记录书源健康状态：失败后指数退避，按最近成功时间、耗时和 ID 排序。 */
class SourceHealth(private val disk: JsonDiskStore) {
    private val data = disk.read("source_health") ?: JSONObject()
    fun failureType(error: Throwable): String {
        val chain = generateSequence(error) { it.cause }.take(8).toList()
        // The first match wins, so a SocketTimeoutException, which is also an IOException, is
        // labelled TIMEOUT rather than NETWORK_HTTP.
        return when {
            chain.any { it is UnknownHostException } -> "DNS"
            chain.any { it is SSLException } -> "TLS"
            chain.any { it is SocketTimeoutException || it is TimeoutCancellationException } -> "TIMEOUT"
            chain.any { (it.message ?: "").contains("授权") } -> "SCRIPT_PERMISSION"
            chain.any { it is IOException } -> "NETWORK_HTTP"
            else -> "NATIVE_RULE"
        }
    }

    /**
     * Sources with no entry count as success 0 and duration Long.MAX_VALUE, so they sort after any
     * source that has a recorded success.
     */
    @Synchronized fun rank(sources: List<SourceConfig>): List<SourceConfig> =
        sources.filter { System.currentTimeMillis() > (data.optJSONObject(it.id)?.optLong("retryAt") ?: 0L) }
            .sortedWith(compareByDescending<SourceConfig> { data.optJSONObject(it.id)?.optLong("success") ?: 0L }
                .thenBy { data.optJSONObject(it.id)?.optLong("duration") ?: Long.MAX_VALUE }.thenBy { it.id })

    @Synchronized fun requiresProof(id: String): Boolean = data.optJSONObject(id)?.optBoolean("needsIdentityProof") ?: false

    @Synchronized fun record(id: String, elapsed: Long, error: String?) {
        val old = data.optJSONObject(id) ?: JSONObject()
        val failures = if (error == null) 0 else old.optInt("failures") + 1
        if (error == "CONTENT_IDENTITY_MISMATCH") old.put("needsIdentityProof", true)
        old.put("duration", elapsed).put("failures", failures).put("error", error ?: "").put("usable", error == null)
        if (error == null) old.put("success", System.currentTimeMillis())
        // The backoff is 5000 ms times 2^failures: one failure waits 10 s, five wait 160 s, and
        // from six on the 320 s result is capped to 300 s.
        old.put("retryAt", if (error == null) 0L else System.currentTimeMillis() + min(300_000L, (1L shl failures.coerceAtMost(6)) * 5000L))
        data.put(id, old)
        disk.write("source_health", data)
    }
}
