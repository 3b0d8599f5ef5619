/*
 * Keeps per-parse state in a thread-local Scope that run installs as a coroutine context element.
 * Because of this, current, sourceKey, scriptAllowed and request only work inside a run block and
 * throw otherwise. run applies a timeout, stores the coroutine context into the scope, and
 * rethrows failures only after a cancellation check, so a timeout shows up as cancellation.
 * request counts network calls against the scope's limit, while a replaceable Storage holds string
 * values by key.
 */
package io.legado.app.compat

import com.script.rhino.RhinoContext
import com.script.rhino.RhinoInterruptError
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient

object NativeRuntime {

    interface Storage {
        fun get(key: String): String?
        fun put(key: String, value: String?)
    }

    @Volatile
    var storage: Storage = object : Storage {
        private val data = ConcurrentHashMap<String, String>()
        override fun get(key: String): String? = data[key]

        override fun put(key: String, value: String?) {
            if (value == null) {
                data.remove(key)
            } else {
                // Values are capped at 1 MiB characters
                require(value.length <= 1 shl 20)
                data[key] = value
            }
        }
    }

    fun current(): Scope {
        return local.get() ?: error("原生引擎必须在受控上下文中调用")
    }

    fun sourceKey(): String = current().sourceKey

    fun scriptAllowed() {
        if (!current().scriptsAllowed) {
            error("此书源需要执行 JavaScript；请先在书源管理中确认受限脚本授权")
        }
    }

    suspend fun <T> run(
        sourceKey: String,
        scriptsAllowed: Boolean,
        client: OkHttpClient,
        timeoutMillis: Long = 45_000,
        requestLimit: Int = 100,
        block: suspend () -> T
    ): T {
        // asContextElement sets the thread-local on whichever thread the coroutine resumes on, so
        // current() sees this Scope across suspensions.
        return withContext(local.asContextElement(Scope(sourceKey, scriptsAllowed, client, requestLimit = requestLimit))) {
            withTimeout(timeoutMillis) {
                current().coroutineContext = coroutineContext
                try {
                    block()
                } catch (e: RhinoInterruptError) {
                    // If the timeout or a cancel triggered the interrupt, ensureActive throws
                    // cancellation instead of the wrapped error.
                    coroutineContext.ensureActive()
                    throw IllegalStateException("脚本计算已停止", e.cause)
                } catch (e: Exception) {
                    coroutineContext.ensureActive()
                    throw e
                }
            }
        }
    }

    fun request() {
        val scope = current()
        // The count is incremented before the check, so with a limit of 100 the 101st call throws.
        if (scope.requests.incrementAndGet() > scope.requestLimit) {
            error("单次解析超过网络请求上限，已停止")
        }
    }

    data class Page(val url: String, val body: String)

    data class Scope(
        val sourceKey: String,
        val scriptsAllowed: Boolean,
        val client: OkHttpClient,
        val requests: AtomicInteger = AtomicInteger(),
        var page: Page? = null,
        val detailIdentity: MutableMap<String, String> = ConcurrentHashMap(),
        val requestLimit: Int = 100,
        var pageValidator: ((Page) -> Unit)? = null,
        var validationFailure: Exception? = null,
        var blockingRhino: RhinoContext? = null,
        var coroutineContext: CoroutineContext = EmptyCoroutineContext
    )

    private val local = ThreadLocal<Scope>()
}
