/*
 * Reacts to a disclosures change only after the splash is dismissed: becoming active switches to
 * full screen, while becoming inactive restores the tab chrome.
 */
package com.obnerex.community.navigation

import androidx.core.view.isVisible
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.BiometricsState
import com.obnerex.community.activity.model.Experience
import kotlinx.coroutines.launch

suspend fun TabNavigator2.disclosuresChanged(active: Boolean, activity: CommunitiesWebviewActivity) {
    if (activity.viewModel.experience.value == Experience.SplashDismissed) {
        if (active) {
            toggleFullScreen(activity)
        } else if (activity.viewModel.checkForBiometrics.value == BiometricsState.Gone) {
            // Runs the same steps as biometricsUiUpdate, but in a new coroutine, so this function
            // returns without waiting for them.
            activity.launch {
                toggleUi(activity, currentIdx)
                setBackMode(activity.intent)
                if (activity.viewModel.shouldShowFabButton) {
                    activity.binding.fabMenu.isVisible = true
                }
            }
        }
    }
}
