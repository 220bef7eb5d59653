package com.obnerex.community.errorcheck

import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The bar that tells, over the page, whether the site loaded after the splash: a problem, with a
 * way to recover where there is one, or a success note.
 */
class UxCheckSnackbar private constructor(
    private val scope: CoroutineScope,
    private val snackbar: Snackbar,
) {
    /**
     * Set only from the snackbar callbacks, so it follows what is on screen, not what was
     * requested.
     */
    private val isShowing = MutableStateFlow(false)

    init {
        snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onShown(transientBottomBar: Snackbar) {
                isShowing.value = true
            }

            override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                isShowing.value = false
                // Only swipes are marked; timeouts, actions and being replaced end the bar without
                // a mark.
                if (event == DISMISS_EVENT_SWIPE) {
                    scope.launch { GlobalServices.markerScope.mark(GlobalMarker.ErrorCheckDismissedBySwipe) }
                }
            }
        })
    }

    fun setDuration(duration: Int) {
        snackbar.duration = duration
    }

    fun setModeSuccess(text: String) {
        // Clears any action left over from awaitAction. The duration stays whatever was set
        // before.
        snackbar.setText(text).setAction(null, null)
    }

    /**
     * A problem stays until the user acts on it or swipes it away.
     */
    fun setModeMessage(text: String) {
        snackbar.setText(text).setAction(null, null).duration = Snackbar.LENGTH_INDEFINITE
    }

    /** Shows the bar and suspends until it is on screen. */
    suspend fun awaitShow() {
        snackbar.show()
        // Returns once onShown has fired, or at once if the bar is already showing.
        isShowing.first { it }
    }

    /** Suspends until the bar is gone; returns at once when it is not showing. */
    suspend fun awaitDismiss() {
        isShowing.first { !it }
    }

    /** Shows [message] with an [action] button and suspends until the button is pressed. */
    suspend fun awaitAction(action: String, message: String) {
        // If the caller is cancelled, the bar stays up with its action; a later tap finds the
        // continuation inactive and does nothing.
        suspendCancellableCoroutine { continuation ->
            snackbar.setText(message).setAction(action) { if (continuation.isActive) continuation.resume(Unit) }
            snackbar.show()
        }
    }

    companion object {
        /**
         * Created with empty text and no timeout; callers set the mode and duration before showing
         * it.
         */
        fun make(scope: CoroutineScope, view: View): UxCheckSnackbar =
            UxCheckSnackbar(scope, Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE))
    }
}
