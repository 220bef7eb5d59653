/*
 * Handles URL-override navigation: a missing login starts the login flow, a tab action refreshes
 * the first tab and/or reloads open tabs, and a tab choice toggles the More menu. Background
 * refresh reloads each web view fragment at its current URL.
 */
package com.obnerex.community.navigation.override

import android.webkit.WebView
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.navigation.CommunityWebViewFragment
import com.obnerex.community.navigation.NavFragmentManager
import com.obnerex.community.navigation.TabNavigator2
import com.obnerex.community.navigation.UiLoader
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.scopes.AppScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URI

open class UrlOverrideV1: UrlOverrideNavigationHandler {

    override val logger: Logger = GlobalServices.logger

    override suspend fun checkIfAuthRequired(
        webView: WebView?,
        activity: CommunitiesWebviewActivity?
    ) {
        // just log the user in, don't load the requested URL.
        logger.w("No user was logged in. This URL likely requires a logged-in user. Starting login activity.")
        // With a null activity the method returns here after only the warning, and the requested
        // URL is never loaded.
        GlobalServices.userManager.login(activity ?: return)

        // close the activity when it isn't showing content
        if (activity.viewModel.shouldShowContent.value == false) {
            activity.finishAfterTransition()
        }
    }

    override fun updateTabsAction(
        action: String?,
        uiLoader: UiLoader,
        navFragmentManager: NavFragmentManager
    ) {
        logger.i("updateTabsAction for v1 $action")
        // A null action or the all-tabs action refreshes both the first tab and, in the
        // background, every open tab.
        if (action == null || action == "com.obnerex.community.navigation.alltabs") {
            uiLoader.refreshFirstTab()
            AppScope.launch {
                refreshBackgroundTabs(navFragmentManager)
            }
        } else if (navFragmentManager.count() == 0) {
            uiLoader.refreshFirstTab()
        } else {
            AppScope.launch {
                refreshBackgroundTabs(navFragmentManager)
            }
        }
    }

    /**
     * Shows the More tab menu when [isMoreTab] is set, otherwise hides it and shows the tab at [idx].
     */
    override fun selectTab(
        activity: CommunitiesWebviewActivity,
        navigator: TabNavigator2,
        idx: Int,
        isMoreTab: Boolean
    ) {
        // Menu and tab changes run in a coroutine launched from the activity, so selectTab returns
        // before they happen.
        activity.launch {
            if (isMoreTab) {
                navigator.showMoreTabMenu(activity)
            } else if (!isMoreTab) {
                navigator.hideMoreTabMenu(activity)
                navigator.showTab(activity, idx, false)
            }
        }
    }

    override suspend fun refreshBackgroundTabs(navFragmentManager: NavFragmentManager?) {
        logger.i("Triggering v1 refreshBackgroundTabs")
        val count = navFragmentManager!!.count()
        logger.i("There are $count tabs")
        if (count == 0) {
            logger.i("First tab not yet successful")
        } else {
            logger.i("Refreshing multi tab experience")
            for (fragment in navFragmentManager) {
                // Only web view fragments are reloaded; other fragment types are skipped.
                if (fragment is CommunityWebViewFragment) {
                    // The engine URL is read in AppScope's context; if it is null, the fragment's
                    // location text is used instead.
                    val currentUrl = withContext(AppScope.coroutineContext) {
                        fragment.engine.url
                    } ?: fragment.location.toString()
                    if (!currentUrl.equals("null", ignoreCase = true)) {
                        fragment.loadUrl(LoadUrlMode.Force(URI(currentUrl)))
                    }
                }
            }
        }

    }

}
