/*
 * Chooses between two navigation handlers at call time and forwards every call of the contract to
 * the chosen one. Each method reads the AUTH_GUEST_TAB_CHANGE feature flag afresh through
 * active(), so a flag change takes effect on the next call, even between related calls.
 */
package com.obnerex.community.navigation.override

import android.webkit.WebView
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import com.obnerex.community.navigation.NavFragmentManager
import com.obnerex.community.navigation.TabNavigator2
import com.obnerex.community.navigation.UiLoader

class UrlOverrideSelector(
    private val original: UrlOverrideNavigationHandler,
    private val replacement: UrlOverrideNavigationHandler,
) : UrlOverrideNavigationHandler {

    /**
     * The logger is its own and is not taken from either wrapped handler.
     */
    override val logger: Logger = GlobalServices.logger

    /**
     * A true flag selects replacement and a false flag selects original; for example, with the
     * flag off, selectTab goes to original.
     */
    fun active(): UrlOverrideNavigationHandler =
        if (LibraryFeatureFlagsService.featureFlags.getValue(FeatureFlagName.AUTH_GUEST_TAB_CHANGE)) replacement else original

    override fun updateTabsAction(action: String?, uiLoader: UiLoader, navFragmentManager: NavFragmentManager) {
        active().updateTabsAction(action, uiLoader, navFragmentManager)
    }

    override fun selectTab(activity: CommunitiesWebviewActivity, navigator: TabNavigator2, idx: Int, isMoreTab: Boolean) {
        active().selectTab(activity, navigator, idx, isMoreTab)
    }

    override suspend fun refreshBackgroundTabs(navFragmentManager: NavFragmentManager?) {
        active().refreshBackgroundTabs(navFragmentManager)
    }

    override suspend fun checkIfAuthRequired(webView: WebView?, activity: CommunitiesWebviewActivity?) {
        active().checkIfAuthRequired(webView, activity)
    }
}
