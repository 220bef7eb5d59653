package com.obnerex.community.update

/**
 * The texts of an alert dialog; a button shows only when its text is set.
 */
data class DialogData(
    val title: String,
    val message: String,
    val positiveButtonText: String? = null,
    val negativeButtonText: String? = null,
    val neutralButtonText: String? = null,
    val isCancellable: Boolean = true,
)
