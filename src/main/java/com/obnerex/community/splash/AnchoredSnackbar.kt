package com.obnerex.community.splash

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.google.android.material.snackbar.Snackbar

/**
 * The splash's progress bar: one Snackbar in the main screen's coordinator whose text, spinner
 * and button change with the stages.
 */
class AnchoredSnackbar private constructor(private val snackbar: Snackbar) {

    private val loadingIndicator = ProgressBar(snackbar.context).apply { isIndeterminate = true }

    /**
     * The spinner is 24dp square; at density 2.75 that is 66 pixels.
     */
    init {
        // The spinner sits before the text inside the Snackbar's content row.
        val size = (24 * snackbar.context.resources.displayMetrics.density).toInt()
        ((snackbar.view as ViewGroup).getChildAt(0) as ViewGroup)
            .addView(loadingIndicator, 0, LinearLayout.LayoutParams(size, size).apply { gravity = android.view.Gravity.CENTER_VERTICAL })
        // Hidden until showLoadingIndicator, while keeping its place in the row.
        loadingIndicator.isVisible = false
    }

    fun updateText(@StringRes text: Int) {
        snackbar.setText(text)
    }

    fun showIfNotShown() {
        // Calling again while shown or queued does not re-show, so stage changes only update the
        // text.
        if (!snackbar.isShownOrQueued) snackbar.show()
    }

    fun showLoadingIndicator() {
        loadingIndicator.isVisible = true
    }

    /**
     * [action] then says what went wrong in place of the loading text.
     */
    fun hideLoadingIndicator(action: () -> Unit) {
        loadingIndicator.isVisible = false
        action()
    }

    fun showActionButton(@StringRes title: Int, @StringRes message: Int, action: () -> Unit) {
        loadingIndicator.isVisible = false
        // The action runs only on tap, and the Snackbar dismisses itself after an action click.
        snackbar.setText(message).setAction(title) { action() }
    }

    fun dismiss() {
        snackbar.dismiss()
    }

    companion object {
        /**
         * Starts with empty text; the duration is one of Snackbar's LENGTH_ constants.
         */
        fun make(view: View, duration: Int): AnchoredSnackbar = AnchoredSnackbar(Snackbar.make(view, "", duration))
    }
}
