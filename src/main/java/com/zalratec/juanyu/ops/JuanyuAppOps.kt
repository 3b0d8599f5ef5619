/*
 * Builds the SDK options from a fixed key and origin, with a one-minute refresh interval, a
 * one-week cache lifetime and only the listed routes allowed.
 */
package com.zalratec.juanyu.ops

import com.nornevio.sdk.AppOpsOptions

internal object JuanyuAppOps {
    const val APP_KEY = "YOUR_APP_KEY"
    const val ORIGIN = "https://cfg.example"
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1,000 = 604,800,000.
     */
    const val CACHE_TTL = 7L * 24L * 60L * 60L * 1_000L
    val routes: Set<String> = setOf(
        "about",
        "bookshelf",
        "discover",
        "profile"
    )

    fun options(): AppOpsOptions {
        return AppOpsOptions.Builder(
            APP_KEY,
            ORIGIN
        )
            .refreshIntervalMillis(60_000L)
            .cacheTtlMillis(CACHE_TTL)
            .apply { routes.forEach { allowRoute(it) } }
            .build()
    }
}
