// Stand-in for com.script.rhino.RhinoContext, the Legado engine's Rhino wrapper (not on any
// registry): a Rhino context bound to the coroutine that runs a rule, so a cancelled or timed-out
// parse stops a running script.
package com.script.rhino

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.ensureActive
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory

class RhinoContext private constructor(
    factory: ContextFactory,
    val coroutineContext: CoroutineContext,
) : Context(factory) {
    init {
        // Rhino observes instruction counts only in interpreted mode.
        isInterpretedMode = true
        instructionObserverThreshold = 10_000
        languageVersion = VERSION_ES6
    }

    override fun observeInstructionCount(instructionCount: Int) {
        try {
            coroutineContext.ensureActive()
        } catch (e: CancellationException) {
            throw RhinoInterruptError(e)
        }
    }

    companion object {
        private val factory = ContextFactory()

        /** Runs [block] in a context entered on this thread for [coroutineContext], then leaves it. */
        fun <T> use(coroutineContext: CoroutineContext, block: (RhinoContext) -> T): T {
            val context = RhinoContext(factory, coroutineContext)
            factory.enterContext(context)
            try {
                return block(context)
            } finally {
                Context.exit()
            }
        }
    }
}
