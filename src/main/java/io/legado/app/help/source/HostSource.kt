/*
 * Extension helpers on source entities: a fixed book type, explore URL text that falls back to
 * empty, and a shared JavaScript scope looked up by jsLib.
 */
package io.legado.app.help.source

import io.legado.app.data.entities.BaseSource
import io.legado.app.data.entities.BookSource
import io.legado.app.model.SharedJsScope
import org.mozilla.javascript.Scriptable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

fun BookSource.getBookType(): Int {
    return 8
}

fun BookSource.exploreKindsJson(): String {
    return exploreUrl ?: ""
}

fun BaseSource.getShareScope(
    context: CoroutineContext = EmptyCoroutineContext
): Scriptable {
    return SharedJsScope.getScope(jsLib, context)
}
