/*
 * Marks the running Rhino context as blocking for the whole time the block runs.
 */
package io.legado.app.help

import com.script.rhino.RhinoContext
import io.legado.app.compat.NativeRuntime
import org.mozilla.javascript.Context

/**
 * 执行 block 期间把当前 Rhino 上下文记录为阻塞上下文，结束后恢复原值。
 */
inline fun <T> hostNetwork(block: () -> T): T {
    val scope = NativeRuntime.current()
    val previous = scope.blockingRhino
    // Stores null if the current context is not a RhinoContext.
    scope.blockingRhino = Context.getCurrentContext() as? RhinoContext
    try {
        return block()
    } finally {
        scope.blockingRhino = previous
    }
}
