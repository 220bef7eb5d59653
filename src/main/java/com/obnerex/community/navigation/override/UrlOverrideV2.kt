/*
 * Handles navigation events for a tabbed web view activity: it refreshes tabs, decides when a
 * login is needed, and tracks which tab indices were marked as needing authentication. When an
 * auth-required signal arrives, login starts at once if the web view is missing, only one tab
 * exists, or the signal comes from the current tab's web view. A background tab's index is instead
 * stored in tabsRequiringAuth. Selecting a tab later consults that set, either starting login or
 * posting the tab's authenticated state to the view model. The set is emptied only by clearAuth,
 * and only once the user is logged in.
 */
package com.obnerex.community.navigation.override

import android.webkit.WebView
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.MainViewModel
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.User
import com.obnerex.community.navigation.CommunityWebViewFragment
import com.obnerex.community.navigation.NavFragmentManager
import com.obnerex.community.navigation.TabNavigator2
import com.obnerex.community.navigation.UiLoader
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.scopes.AppScope
import java.net.URI
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UrlOverrideV2(private val viewModel: MainViewModel) : UrlOverrideNavigationHandler {

    /**
     * Indices of background tabs whose web view reported that authentication is required; checked
     * on tab selection and ignored while the user is logged in.
     */
    val tabsRequiringAuth: MutableSet<Int> = mutableSetOf()

    override val logger = GlobalServices.logger

    override fun updateTabsAction(
        action: String?,
        uiLoader: UiLoader,
        navFragmentManager: NavFragmentManager
    ) {
        logger.i("updateTabsAction for v2 $action")

        // Both branches refresh the background tabs; only a null action or the all-tabs action
        // also reloads the first tab.
        if (action == null || action == "com.obnerex.community.navigation.alltabs") {
            uiLoader.refreshFirstTab()

            AppScope.launch {
                refreshBackgroundTabs(navFragmentManager)
            }
        } else {
            AppScope.launch {
                refreshBackgroundTabs(navFragmentManager)
            }
        }
    }

    override suspend fun checkIfAuthRequired(
        webView: WebView?,
        activity: CommunitiesWebviewActivity?
    ) {
        activity ?: return
        // A missing web view cannot be matched to a tab, so login starts immediately.
        if (webView == null) return handleAuthRequired(activity)

        if (isSingleTab(activity.nativeNavigationManager.tabNavigator2)) {
            handleAuthRequired(activity)
            return
        }

        // Only the currently shown tab's web view triggers login now; any other tab is deferred
        // until it is selected.
        if (activity.nativeNavigationManager.current()?.engine == webView) {
            handleAuthRequired(activity)
        } else {
            handleWebviewRedirect(webView, activity)
        }
    }

    internal fun handleAuthRequired(activity: CommunitiesWebviewActivity) {
        logger.w("navigating to login activity")
        GlobalServices.userManager.login(activity)

        // When content is not to be shown, the activity closes after starting login.
        if (activity.viewModel.shouldShowContent.value == false) {
            activity.finishAfterTransition()
        }
    }

    internal fun handleWebviewRedirect(webView: WebView?, activity: CommunitiesWebviewActivity) {
        val tabIdx = webView?.let {
            findTabIdxByWebView(activity.nativeNavigationManager.tabNavigator2, it)
        } ?: -1
        if (tabIdx >= 0) {
            tabsRequiringAuth.add(tabIdx)
        }
    }

    fun isSingleTab(tabNavigator2: TabNavigator2): Boolean =
        tabNavigator2.navFragmentManager.count() <= 1

    /**
     * Fragments that are not web view fragments still count toward the index, so the result is a
     * position in the whole fragment list.
     */
    fun findTabIdxByWebView(navigator: TabNavigator2, webView: WebView): Int {
        navigator.navFragmentManager.forEachIndexed { idx, fragment ->
            if (fragment is CommunityWebViewFragment && fragment.engine == webView) return idx
        }
        return -1
    }

    private fun loginIfNecessary(activity: CommunitiesWebviewActivity, idx: Int) {
        // Example: if tab 2 is in tabsRequiringAuth and the user is not logged in, login starts;
        // otherwise the view model is told the tab is authenticated.
        if (requireAuthCheck(idx)) {
            GlobalServices.userManager.login(activity, true, false)
        } else {
            updateUiAuthCheck(idx)
        }
    }

    override fun selectTab(
        activity: CommunitiesWebviewActivity,
        navigator: TabNavigator2,
        idx: Int,
        isMoreTab: Boolean
    ) {
        // The auth check runs before the tab or the More menu is shown, inside the activity's
        // coroutine scope.
        activity.launch {
            loginIfNecessary(activity, idx)
            if (isMoreTab) {
                navigator.showMoreTabMenu(activity)
            } else {
                navigator.hideMoreTabMenu(activity)
                navigator.showTab(activity, idx, false)
            }
        }
    }

    override suspend fun refreshBackgroundTabs(navFragmentManager: NavFragmentManager?) {
        logger.i("Triggering v2 refreshBackgroundTabs")
        // Throws if the manager is null; with zero or one tab there is nothing beyond the first
        // tab to refresh.
        val tabs = navFragmentManager!!.count()
        logger.i("There are $tabs tabs")
        if (tabs <= 1) {
            logger.i("First tab not yet successful")
            return
        }

        logger.i("Refreshing multi tab experience")
        navFragmentManager.forEachIndexed { idx, navFragment ->
            if (idx > 0 && navFragment is CommunityWebViewFragment) {
                // Reads the engine URL in AppScope's context and falls back to the fragment's
                // stored location when it is null.
                val url = withContext(AppScope.coroutineContext) {
                    navFragment.engine.url
                } ?: navFragment.location.toString()
                // A URL that reads "null", ignoring case, is skipped rather than force-loaded.
                if (url.equals("null", true)) return@forEachIndexed
                navFragment.loadUrl(LoadUrlMode.Force(URI(url)))
            }
        }
    }

    fun updateUiAuthCheck(idx: Int) {
        viewModel.isTabAuthenticated.postValue(!requireAuthCheck(idx))
    }

    fun requireAuthCheck(idx: Int): Boolean {
        if (GlobalServices.userManager.user is User.LoggedIn) {
            return false
        }
        return idx in tabsRequiringAuth
    }

    /**
     * Returns true and forgets all marked tabs only when logged in; otherwise the set is kept.
     */
    fun clearAuth(): Boolean {
        if (GlobalServices.userManager.user is User.LoggedIn) {
            tabsRequiringAuth.clear()
            return true
        }
        return false
    }
}
