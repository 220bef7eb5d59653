/*
 * Sets the contract for URL-override navigation: an auth check, a tab update for an action string,
 * tab selection by index or More tab, and a background tab refresh.
 */
package com.obnerex.community.navigation.override

import android.webkit.WebView
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.data.Logger
import com.obnerex.community.navigation.NavFragmentManager
import com.obnerex.community.navigation.TabNavigator2
import com.obnerex.community.navigation.UiLoader

interface UrlOverrideNavigationHandler {

    val logger: Logger

    suspend fun checkIfAuthRequired(webView: WebView?, activity: CommunitiesWebviewActivity?)

    fun updateTabsAction(action: String?, uiLoader: UiLoader, navFragmentManager: NavFragmentManager)

    fun selectTab(
        activity: CommunitiesWebviewActivity,
        navigator: TabNavigator2,
        idx: Int,
        isMoreTab: Boolean
    )

    /**
     * Suspends, so callers must run it inside a coroutine.
     */
    suspend fun refreshBackgroundTabs(navFragmentManager: NavFragmentManager?)
}
