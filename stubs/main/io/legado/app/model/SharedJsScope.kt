// Stand-in for io.legado.app.model.SharedJsScope of the Legado engine: runs a source's jsLib once
// in a fresh scope that the source's rule scripts then use as their global scope.
package io.legado.app.model

import com.script.rhino.RhinoContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import org.mozilla.javascript.Scriptable

object SharedJsScope {
    private val scopes = ConcurrentHashMap<String, Scriptable>()

    /**
     * Scopes are kept by jsLib text. Safe standard objects only (no Java access), sealed so one
     * rule script can't change what the next one sees.
     */
    fun getScope(jsLib: String?, coroutineContext: CoroutineContext): Scriptable =
        scopes.computeIfAbsent(jsLib.orEmpty()) { lib ->
            RhinoContext.use(coroutineContext) { context ->
                context.initSafeStandardObjects().also { scope ->
                    if (lib.isNotBlank()) context.evaluateString(scope, lib, "jsLib", 1, null)
                    scope.sealObject()
                }
            }
        }
}
