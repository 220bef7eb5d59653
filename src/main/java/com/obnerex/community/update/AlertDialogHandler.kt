package com.obnerex.community.update

import android.content.Context
import android.content.DialogInterface

interface AlertDialogHandler {
    fun show(
        context: Context,
        dialogData: DialogData,
        positiveButtonClick: ((dialogInterface: DialogInterface, which: Int) -> Unit)? = null,
        negativeButtonClick: ((dialogInterface: DialogInterface, which: Int) -> Unit)? = null,
        neutralButtonClick: ((dialogInterface: DialogInterface, which: Int) -> Unit)? = null,
    )
}
