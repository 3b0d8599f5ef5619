/*
 * Validates each pending candidate book against an expected book in its own coroutine, recording
 * passes and failures on the view model. A semaphore limits how many run at once, and the function
 * suspends until all finish. The token is compared with model.alternativeToken so results from a
 * superseded round are dropped.
 */
package com.zalratec.juanyu

import android.util.Log
import com.zalratec.juanyu.data.Book
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeout

internal suspend fun CoroutineScope.validateCandidates(pending: List<Book>, token: Int, model: ReaderViewModel, expected: Book) {
    // At most three candidates are checked at the same time.
    val slots = Semaphore(3)
    pending.map { candidate ->
        launch {
            slots.acquire()
            try {
                // Timeouts are caught first: TimeoutCancellationException extends
                // CancellationException, which is rethrown so outer cancellation still stops the
                // validation.
                try {
                    // Validation lasting over 130 seconds throws a timeout, which is handled as a
                    // failure below.
                    withTimeout(130_000L) { AlternativeValidator(model, candidate, expected).validate() }
                    // A pass is recorded only if this round is still current and a source is still
                    // being chosen.
                    if (token == model.alternativeToken && model.choosingSource) {
                        model.checkedAlternatives += candidate.id
                        if (model.autoSwitch && !model.switching) {
                            // Clearing autoSwitch first keeps later passing candidates from
                            // triggering another switch.
                            model.autoSwitch = false
                            model.changeSource(candidate)
                        }
                    }
                } catch (_: TimeoutCancellationException) {
                    if (token == model.alternativeToken) model.failedAlternatives += candidate.id
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.w("NovelNextSwitch", "candidate rejected ${candidate.id}", error)
                    if (token == model.alternativeToken) model.failedAlternatives += candidate.id
                }
            } finally {
                // Releasing in finally frees the slot even on failure or cancellation.
                slots.release()
            }
        }
    }.joinAll()
}
