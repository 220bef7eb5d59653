/*
 * Starts biometric handling for a webview activity. When the V2 flag is on, a coroutine asks the
 * activity's view model whether to show the enrollment dialog and shows it through the provided
 * handler; a declined dialog bumps the view model's enrollment counter. When the flag is off, it
 * runs the older validation through GlobalServices.biometrics instead.
 */
package com.obnerex.community.biometricsv2

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.l10n.R
import com.obnerex.community.update.DialogData
import kotlinx.coroutines.launch

class BiometricFacadeHelper private constructor() {

    fun showBiometrics(activity: CommunitiesWebviewActivity) {
        // The flag is read once at call time, before any coroutine starts.
        if (ShowLoginActivityObserver.isBiometricsV2Enabled())
            activity.launch {
                activity.apply {
                    // The extra defaults to false when the intent does not carry it.
                    if (viewModel.shouldShowBiometricsV2EnrollmentDialog(intent.getBooleanExtra("COMING_FROM_LOGIN_ACTIVITY", false))) {
                        // The provider returns a no-op handler unless the user is logged in.
                        BiometricsV2DialogHandlerProvider.getInstance(activity, CommunitiesBiometricsService.getInstance(activity)).showEnrollmentDialog(
                            DialogData("",
                                getString(R.string.biometrics_v2_enrollment_description, getString(com.obnerex.community.R.string.app_name)),
                                getString(R.string.biometrics_v2_enrollment_okay),
                                getString(R.string.biometrics_v2_enrollment_dont_allow))
                        ) { allowed ->
                            if (!allowed) viewModel.incrementBiometricsV2EnrollmentCounter()
                        }
                    }
                }
            }
        else
            activity.launch {
                // If no biometrics service is registered, the safe call makes this do nothing.
                GlobalServices.biometrics?.validateBiometrics(activity)
            }
    }

    companion object {
        /**
         * The constructor is private, so this is the only instance.
         */
        val instance = BiometricFacadeHelper()
    }
}
