/*
 * Hides the toolbar, bottom navigation and FAB menu together, and switches back mode to BackExits
 * while this chrome is hidden.
 */
package com.obnerex.community.navigation

import androidx.core.view.isVisible
import com.obnerex.community.activity.CommunitiesWebviewActivity

suspend fun TabNavigator2.hideNavigationChrome(activity: CommunitiesWebviewActivity) {
    activity.binding.toolbar.isVisible = false
    activity.binding.bottomNavigation.isVisible = false
    activity.binding.fabMenu.isVisible = false
    backMode = BackMode.BackExits
}
