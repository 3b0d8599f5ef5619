/*
 * Calls report after an element has stayed at least half inside the window for 250 ms while the
 * page flag, the caller's active flag and window focus all hold. A pre-draw listener recomputes
 * visibility from coordinates that onGloballyPositioned stores in a shared one-slot array. A focus
 * listener tracks window focus, and a launched effect keyed on the combined flag makes the delayed
 * call.
 */
package com.zalratec.juanyu.ops

import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.delay

@Composable
fun Modifier.operationExposure(identity: Any, active: Boolean = true, report: () -> Unit): Modifier {
    val view = LocalView.current
    val pageActive = LocalOperationActive.current
    // A plain array, not state, so storing coordinates on every layout pass does not trigger
    // recomposition.
    val coordinatesHolder = remember { arrayOfNulls<LayoutCoordinates>(1) }
    // Keyed on identity, so a new identity starts as not visible until the next pre-draw.
    var isVisible by remember(identity) { mutableStateOf(false) }
    var hasWindowFocus by remember { mutableStateOf(view.hasWindowFocus()) }
    // Lets the running effect call the latest lambda without being restarted.
    val currentReport by rememberUpdatedState(report)

    DisposableEffect(view, identity) {
        val observer = view.viewTreeObserver
        val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasWindowFocus = it }
        val drawListener = ViewTreeObserver.OnPreDrawListener {
            val coordinates = coordinatesHolder[0]
            // Visible when at least half of the laid-out area is inside the window bounds.
            isVisible = coordinates?.let { layoutCoordinates ->
                if (!layoutCoordinates.isAttached || !view.isShown) return@let false
                val bounds = layoutCoordinates.boundsInWindow()
                val visibleArea = bounds.width * bounds.height
                val totalArea = layoutCoordinates.size.width.toFloat() * layoutCoordinates.size.height.toFloat()
                // For a 100x200 node (area 20000) clipped to a 100x100 window rect (area 10000),
                // exactly half is in the window, so it counts as visible; zero-size nodes never
                // count.
                totalArea > 0f && visibleArea >= totalArea * 0.5f
            } ?: false
            // Returning true lets the draw proceed.
            true
        }
        observer.addOnWindowFocusChangeListener(focusListener)
        observer.addOnPreDrawListener(drawListener)
        onDispose {
            // ViewTreeObserver throws when used after it is no longer alive, so removal is skipped
            // in that case.
            if (observer.isAlive) {
                observer.removeOnWindowFocusChangeListener(focusListener)
                observer.removeOnPreDrawListener(drawListener)
            }
            coordinatesHolder[0] = null
        }
    }

    val eligible = pageActive && active && hasWindowFocus && isVisible
    // Each change of eligible restarts this effect and cancels a pending delay, so report runs
    // only after 250 ms of unbroken eligibility, and again each time eligibility comes back.
    LaunchedEffect(identity, eligible) {
        if (eligible) {
            delay(250)
            currentReport()
        }
    }

    return onGloballyPositioned { coordinatesHolder[0] = it }
}
