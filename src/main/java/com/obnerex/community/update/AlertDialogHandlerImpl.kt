/*
 * Builds and shows a platform AlertDialog from a DialogData. The title, message and cancelable
 * flag are always set, while each of the three buttons is added only when its text is non-null.
 * Each button's click is passed to its matching optional callback.
 */
package com.obnerex.community.update

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

internal class AlertDialogHandlerImpl : AlertDialogHandler {
    override fun show(
        context: Context,
        dialogData: DialogData,
        positiveButtonClick: ((dialogInterface: DialogInterface, which: Int) -> Unit)?,
        negativeButtonClick: ((dialogInterface: DialogInterface, which: Int) -> Unit)?,
        neutralButtonClick: ((dialogInterface: DialogInterface, which: Int) -> Unit)?
    ) {
        AlertDialog.Builder(context).apply {
            setTitle(dialogData.title)
            setMessage(dialogData.message)
            // A null callback still adds the button, but its click then calls nothing of ours.
            dialogData.positiveButtonText?.let { setPositiveButton(it) { dialogInterface, which ->
                positiveButtonClick?.invoke(dialogInterface, which)
            } }
            dialogData.negativeButtonText?.let {
                setNegativeButton(it) { dialogInterface, which ->
                    negativeButtonClick?.invoke(dialogInterface, which)
                }
            }
            dialogData.neutralButtonText?.let {
                setNeutralButton(it) { dialogInterface, which ->
                    neutralButtonClick?.invoke(dialogInterface, which)
                }
            }
            // When false, the back key cannot cancel the dialog, so the user must press a button.
            setCancelable(dialogData.isCancellable)
            create()
        }.show()
    }
}
