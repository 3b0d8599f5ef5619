/*
 * Sets up process-wide services at app start. It gives the native runtime a key-value store backed
 * by JSON files under filesDir, starts an operations client in the background and builds two Coil
 * image loaders on SafeHttpTransport clients. onCreate installs the storage on NativeRuntime
 * first, then reads operationsClient so its lazy initialization begins. newImageLoader supplies
 * the default loader through ImageLoaderFactory, while operationsImages is a separate loader with
 * a 5-second timeout and no crossfade.
 */
package com.zalratec.juanyu

import android.app.Application
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.nornevio.sdk.AppOpsClient
import com.zalratec.juanyu.data.JsonDiskStore
import com.zalratec.juanyu.ops.JuanyuAppOps
import com.zalratec.juanyu.ops.Operations
import com.zalratec.juanyu.source.SafeHttpTransport
import com.zalratec.juanyu.source.stableKey
import io.legado.app.compat.NativeRuntime
import java.io.File
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import org.json.JSONObject

class JuanyuApplication : Application(), ImageLoaderFactory {

    /** 运营客户端在 IO 线程异步初始化；失败时记录警告并返回 null。 */
    internal val operationsClient: Deferred<Operations?> by lazy {
        operationScope.async {
            // runCatching turns any initialization exception into null, so awaiting this Deferred
            // yields null instead of throwing.
            runCatching {
                Operations(AppOpsClient.initialize(this@JuanyuApplication, JuanyuAppOps.options()))
            }.onFailure { error ->
                Log.w("JuanyuOperations", "运营初始化不可用，继续阅读", error)
            }.getOrNull()
        }
    }
    private val operationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val operationsImages: ImageLoader by lazy {
        ImageLoader.Builder(this)
            .okHttpClient(SafeHttpTransport(timeoutMillis = 5_000L).client)
            .crossfade(false)
            .build()
    }

    val network: SafeHttpTransport by lazy { SafeHttpTransport() }

    override fun onCreate() {
        super.onCreate()

        val disk = JsonDiskStore(File(filesDir, "legado_context"))
        NativeRuntime.storage = object : NativeRuntime.Storage {
            override fun get(key: String): String? =
                disk.read(stableKey(key))?.takeUnless { it.isNull("value") }?.optString("value")
            override fun put(key: String, value: String?) {
                // The limit counts UTF-8 bytes, not characters: 400,000 CJK characters take
                // 1,200,000 bytes and fail require with IllegalArgumentException.
                require(value == null ||
                    value.toByteArray(Charsets.UTF_8).size <= 1_048_576
                ) { "原生上下文单项超过 1 MiB" }
                // Null is written as JSONObject.NULL, and get returns null for it through the
                // isNull check.
                disk.write(stableKey(key), JSONObject().put("value", value ?: JSONObject.NULL))
            }
        }
        // 触发运营客户端的异步初始化。
        operationsClient
    }

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient(network.client)
            .crossfade(true)
            .build()
}
