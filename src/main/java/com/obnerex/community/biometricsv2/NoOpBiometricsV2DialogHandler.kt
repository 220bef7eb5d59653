package com.obnerex.community.biometricsv2

import com.obnerex.community.update.DialogData

/**
 * Used while biometrics v2 is off or nobody is logged in: no dialog shows and no result is given.
 */
class NoOpBiometricsV2DialogHandler : BiometricsV2DialogHandler {
    /**
     * onResult is never called, so a caller waiting on it gets no answer.
     */
    override suspend fun showEnrollmentDialog(dialogData: DialogData, onResult: (Boolean) -> Unit) {}

    override fun showBiometricsFailedDialog(dialogData: DialogData) {}
}
