package com.obnerex.community.navigation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.JavaScriptAPI
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.navigation.override.UrlOverrideSelector
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.navigation.urlloader.LoadUrlResult
import com.obnerex.community.service.UserManager
import com.obnerex.community.webview.OverrideUrlLoadingManager
import java.net.URI
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the main screen's tabs: creates the first tab for the active site, loads it once the
 * preload check passed (through the front door for a signed-in user), then builds the tabs the
 * page's native navigation JSON lists and opens a pending deep link.
 */
class NativeNavigationManager(
    userManager: UserManager,
    markerScope: MarkerScope<GlobalMarker>,
    private val urlOverrideSelector: UrlOverrideSelector,
) : NavigationPosition, UiLoader, MarkerScope<GlobalMarker> by markerScope {

    /**
     * Tabs in index order. Index 0 is the first tab, the one for the active site.
     */
    private val navFragmentManager = NavFragmentManager()
    val tabNavigator2 = TabNavigator2(navFragmentManager, urlOverrideSelector)

    /**
     * Set in onCreate, which must run before the receiver, the override manager or refreshFirstTab
     * read it.
     */
    private lateinit var activity: CommunitiesWebviewActivity
    /**
     * Lazy, so it is built only after onCreate has set the activity.
     */
    private val overrideUrlLoadingManager by lazy { OverrideUrlLoadingManager(activity, GlobalServices.userManager, this) }
    /**
     * Completed by initFragment. first() suspends until then.
     */
    private val firstFragment = CompletableDeferred<CommunityWebViewFragment>()
    /**
     * Completed once the first load and the tab build are done; show() waits for it.
     */
    private val initialLoad = CompletableDeferred<Unit>()
    /**
     * Keeps onResume from loading again on every later resume.
     */
    private var isInitialLoadStarted = false
    /**
     * Read from the launching intent in onCreate. The link opens only after the tabs are built, so
     * it lands in a ready tab.
     */
    private var hasPendingDeepLink = false

    /** True once the first tab exists. */
    val isReady: Boolean get() = firstFragment.isCompleted

    // Session refreshes ask for every tab to reload, showing the content for the background tabs.
    private val tabsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each broadcast is handled in a coroutine of the activity.
            activity.launch {
                if (intent.action == ACTION_UPDATE_BACKGROUND_TABS) {
                    tabNavigator2.refreshBackgroundTabs(urlOverrideSelector)
                } else {
                    // Any other action, such as the all-tabs one, is left to the selector.
                    urlOverrideSelector.updateTabsAction(intent.action, this@NativeNavigationManager, navFragmentManager)
                }
            }
        }
    }

    fun onCreate(activity: CommunitiesWebviewActivity) {
        this.activity = activity
        hasPendingDeepLink = GlobalServices.deepLinkManager.parse(activity.intent) != null
        // Not exported, so broadcasts from other apps do not reach it.
        ContextCompat.registerReceiver(
            activity,
            tabsReceiver,
            IntentFilter().apply {
                addAction(ACTION_ALL_TABS)
                addAction(ACTION_UPDATE_BACKGROUND_TABS)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    fun onStart(activity: CommunitiesWebviewActivity) {
        // Back mode is read again on each start, from the activity's current intent.
        tabNavigator2.setBackMode(activity.intent)
    }

    /** Runs once the preload check passed; only the first call loads the first tab. */
    fun onResume(activity: CommunitiesWebviewActivity) {
        if (isInitialLoadStarted) return
        isInitialLoadStarted = true
        activity.launch {
            val fragment = first()
            // The first tab loads through the front door, which sets the session cookies for a
            // signed-in user.
            val result = fragment.loadUrl(LoadUrlMode.Frontdoor)
            // Any result other than LoadedUrl gives no JSON, so no tabs are built.
            buildTabs(activity, fragment.location, (result as? LoadUrlResult.LoadedUrl)?.bootstrapJson)
            // Completed even when no tabs were built, so show() waits only for the first load.
            initialLoad.complete(Unit)
            if (hasPendingDeepLink) {
                // Cleared before handling, so the link opens only once.
                hasPendingDeepLink = false
                GlobalServices.deepLinkManager.handle(activity, activity.intent)
            }
        }
    }

    fun onNewIntent(intent: Intent?) {
        intent?.let { tabNavigator2.setBackMode(it) }
    }

    /** Forgets the previous user's navigation, shown and remembered, before the activity is rebuilt. */
    suspend fun onUserSwitched(activity: CommunitiesWebviewActivity) {
        setParsedNativeNavigationJson(null)
        GlobalServices.networkCacheManager.forget()
        mark(GlobalMarker.NativeNavigationCacheCleared)
    }

    fun onDestroy(activity: CommunitiesWebviewActivity) {
        activity.unregisterReceiver(tabsReceiver)
        // The More menu is dismissed so it does not outlive the activity.
        tabNavigator2.hideMoreTabMenu(activity)
    }

    /** Creates the first tab for [uri], the active site; later calls change nothing. */
    fun initFragment(activity: CommunitiesWebviewActivity, uri: URI) {
        // This also stops a second tab 0 from being added.
        if (firstFragment.isCompleted) return
        start(GlobalMarker.NativeNavigationCreatedTab)
        // Tab 0 hosts the main web view and starts visible.
        val fragment = activity.fragmentContainer.addTab(0, uri, isMain = true)
        navFragmentManager.add(fragment)
        firstFragment.complete(fragment)
        end(GlobalMarker.NativeNavigationCreatedTab)
    }

    /**
     * Shows [uri] once the first page has loaded: a page of the site in the current tab, any other URL where the
     * configuration's URL rules send a link.
     */
    suspend fun show(activity: CommunitiesWebviewActivity, uri: URI) {
        // A link that arrives early waits for the first load and the tab build.
        initialLoad.await()
        // Falls back to the first tab when no tab is current.
        val fragment = current() ?: first()
        // Loads in the tab only when the override rules do not claim the URL.
        if (!overrideUrlLoadingManager.shouldOverrideUrlLoading(fragment.engine, uri.toString())) {
            fragment.loadUrl(LoadUrlMode.Force(uri))
        }
    }

    override suspend fun current(): CommunityWebViewFragment? =
        navFragmentManager[tabNavigator2.currentIdx] as? CommunityWebViewFragment

    override suspend fun first(): CommunityWebViewFragment = firstFragment.await()

    override fun refreshFirstTab() {
        // ForceLocation is the mode a forced tab reload also uses.
        activity.launch { first().loadUrl(LoadUrlMode.ForceLocation) }
    }

    /** Reloads the first tab when its first load has finished but the page is still not ready. */
    fun refreshOriginTabOnlyIfFinished() {
        // Before the first load ends, nothing is done here.
        if (initialLoad.isCompleted) refreshFirstTab()
    }

    /** Asks each tab's page to refresh its notification bell. */
    suspend fun refreshNotifications() {
        // Web views are touched only on the main thread.
        withContext(Dispatchers.Main) {
            navFragmentManager.filterIsInstance<CommunityWebViewFragment>().forEach {
                it.engine.evaluateJavaScript(it.engine, JavaScriptAPI.refreshNotifications())
            }
        }
    }

    private fun buildTabs(activity: CommunitiesWebviewActivity, origin: URI?, bootstrapJson: String?) {
        val navigation = NativeNavigation.parse(bootstrapJson)
        setParsedNativeNavigationJson(navigation)
        // Fewer than two items means there is only the first tab, so no tab UI is built. The
        // navigation is still stored.
        if (navigation == null || navigation.menuItems.size < 2) {
            mark(GlobalMarker.NativeNavigationNotBuildingUi)
            return
        }
        mark(GlobalMarker.NativeNavigationJsonParsed)
        // The first menu item is the first tab, already loaded. The rest become tabs 1 onward, in
        // menu order.
        navigation.menuItems.drop(1).forEachIndexed { i, item ->
            val location = origin?.resolve(item.targetUrl) ?: item.targetUrl
            navFragmentManager.add(activity.fragmentContainer.addTab(i + 1, location, isMain = false))
        }
        // Labels include the first item's, so label i names tab i.
        tabNavigator2.build(activity, navigation.menuItems.map { it.label })
        mark(GlobalMarker.NativeNavigationBuiltUi)
    }

    private companion object {
        /**
         * Actions of in-app broadcasts only, since the receiver is not exported.
         */
        const val ACTION_ALL_TABS = "com.obnerex.community.navigation.alltabs"
        const val ACTION_UPDATE_BACKGROUND_TABS = "com.obnerex.community.navigation.updatebackgroundtabs"
    }
}
