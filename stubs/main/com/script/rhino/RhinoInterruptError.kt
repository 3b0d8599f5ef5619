// Stand-in for com.script.rhino.RhinoInterruptError from the Legado engine's Rhino wrapper: thrown
// out of a running script once its coroutine is cancelled. An Error, so a script's try/catch does
// not swallow it.
package com.script.rhino

class RhinoInterruptError(cause: Throwable) : Error(cause)
