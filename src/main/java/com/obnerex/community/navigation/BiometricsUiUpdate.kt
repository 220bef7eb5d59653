/*
 * Restores navigation chrome for the current tab, resets back mode from the activity intent, and
 * shows the FAB menu when allowed.
 */
package com.obnerex.community.navigation

import androidx.core.view.isVisible
import com.obnerex.community.activity.CommunitiesWebviewActivity

suspend fun TabNavigator2.biometricsUiUpdate(activity: CommunitiesWebviewActivity) {
    toggleUi(activity, currentIdx)
    setBackMode(activity.intent)
    if (activity.viewModel.shouldShowFabButton) {
        activity.binding.fabMenu.isVisible = true
    }
}
