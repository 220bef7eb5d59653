/*
 * Asks the active URL override to refresh the background tabs, using this navigator's fragment
 * manager.
 */
package com.obnerex.community.navigation

import com.obnerex.community.navigation.override.UrlOverrideSelector

suspend fun TabNavigator2.refreshBackgroundTabs(selector: UrlOverrideSelector) {
    selector.active().refreshBackgroundTabs(navFragmentManager)
}
