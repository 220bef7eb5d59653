package com.obnerex.community.biometricsv2

import com.obnerex.community.update.DialogData

/**
 * Shows the biometrics v2 dialogs: the enrolment offer after sign-in and the dialog after
 * repeated failed device owner checks.
 */
interface BiometricsV2DialogHandler {
    /** [onResult] gets true when the user accepts the enrolment. */
    suspend fun showEnrollmentDialog(dialogData: DialogData, onResult: (Boolean) -> Unit)

    /**
     * Nothing is returned; what the dialog's buttons do is up to the implementation.
     */
    fun showBiometricsFailedDialog(dialogData: DialogData)
}
