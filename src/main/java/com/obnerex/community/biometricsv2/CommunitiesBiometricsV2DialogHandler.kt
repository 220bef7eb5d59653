package com.obnerex.community.biometricsv2

import android.content.Context
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.datastore.globalData
import com.obnerex.community.l10n.R
import com.obnerex.community.proto.GlobalData
import com.obnerex.community.update.AlertDialogHandlerImpl
import com.obnerex.community.update.DialogData
import com.salesforce.nimbus.plugin.biometricsservice.BiometricsServiceOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the biometrics v2 dialogs while v2 is on and a user is logged in. Accepting the enrolment
 * stores it and counts as a successful verification; the failed dialog prompts again, with the
 * device passcode when its button is offered.
 */
class CommunitiesBiometricsV2DialogHandler(
    private val context: Context,
    private val communitiesBiometricsService: CommunitiesBiometricsService?,
) : BiometricsV2DialogHandler {

    /**
     * Lazy, so the repository is made only when an enrolment is first accepted.
     */
    private val biometricsV2Repository by lazy { BiometricsV2Repository(GlobalServices.application.globalData) }

    override suspend fun showEnrollmentDialog(dialogData: DialogData, onResult: (Boolean) -> Unit) {
        // The dialog must be shown on the main thread, whichever thread the caller suspends on.
        withContext(Dispatchers.Main) {
            AlertDialogHandlerImpl().show(
                context,
                dialogData,
                { _, _ ->
                    GlobalServices.globalLaunch {
                        // This runs in the global scope, so storing the acceptance outlives the
                        // dialog.
                        biometricsV2Repository.persistBiometricsV2Enrollment(GlobalData.BiometricsV2EnrollmentStatus.ACCEPTED)
                        GlobalServices.biometricsV2StateManager.setState(BiometricVerificationState.Successful)
                    }
                    // Called at once, before the acceptance is stored or the state is set.
                    onResult(true)
                },
                { _, _ -> onResult(false) },
                null,
            )
        }
    }

    /** The dialog takes the place of the prompt, which is still open after a failed attempt. */
    override fun showBiometricsFailedDialog(dialogData: DialogData) {
        // With a null service the dialog still shows, but its buttons do nothing.
        communitiesBiometricsService?.cancelAuthentication()
        // The first listener prompts again with default options and the last one prompts with the
        // passcode title. The middle button has no action.
        AlertDialogHandlerImpl().show(
            context,
            dialogData,
            { _, _ -> communitiesBiometricsService?.showAuthExperience(null) },
            null,
            { _, _ ->
                communitiesBiometricsService?.showAuthExperience(
                    BiometricsServiceOptions(context.getString(R.string.confirm_passcode_title))
                )
            },
        )
    }
}
