package com.obnerex.community.navigation

import android.content.Intent
import android.view.Menu
import android.widget.PopupMenu
import androidx.core.view.isVisible
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.l10n.R
import com.obnerex.community.navigation.override.UrlOverrideNavigationHandler
import com.obnerex.community.navigation.urlloader.LoadUrlMode

/**
 * The native tab UI: the bottom navigation with one item a tab (the tabs past its room under
 * "More"), and the toolbar with the current tab's label. Tab choices go through the URL override
 * handler, which may ask for a sign-in first.
 */
class TabNavigator2(
    val navFragmentManager: NavFragmentManager,
    private val urlOverrideHandler: UrlOverrideNavigationHandler,
) {
    /**
     * An index into navFragmentManager. Only showTab changes it.
     */
    var currentIdx: Int = 0
        private set

    var backMode: BackMode = BackMode.BackNavigates

    private var labels: List<String> = emptyList()
    private var moreTabMenu: PopupMenu? = null

    /** Builds the bottom navigation for the tabs [labels] names, the first being on screen. */
    fun build(activity: CommunitiesWebviewActivity, labels: List<String>) {
        this.labels = labels
        val bottomNavigation = activity.binding.bottomNavigation
        // maxItemCount is the bar's room. With a room of 5 and six labels, tabs 0–3 get items, the
        // More item takes id 4, and tabs 4 and 5 go into the More menu.
        val room = bottomNavigation.maxItemCount
        val hasMoreTab = labels.size > room
        bottomNavigation.menu.clear()
        (if (hasMoreTab) labels.take(room - 1) + activity.getString(R.string.native_navigation_more) else labels)
            .forEachIndexed { idx, label -> bottomNavigation.menu.add(Menu.NONE, idx, idx, label) }
        bottomNavigation.setOnItemSelectedListener { item ->
            urlOverrideHandler.selectTab(activity, this, item.itemId, hasMoreTab && item.itemId == room - 1)
            true
        }
        // Keeps the current tab's label after a rebuild.
        toggleUi(activity, currentIdx)
    }

    /** Shows the toolbar and bottom navigation when there are tabs, with tab [idx]'s label. */
    fun toggleUi(activity: CommunitiesWebviewActivity, idx: Int) {
        // With one tab or none, no tab UI shows.
        val hasTabs = labels.size > 1
        activity.binding.toolbar.title = labels.getOrNull(idx)
        activity.binding.toolbar.isVisible = hasTabs
        activity.binding.bottomNavigation.isVisible = hasTabs
    }

    /** Gives the page the whole screen. */
    fun toggleFullScreen(activity: CommunitiesWebviewActivity) {
        activity.binding.toolbar.isVisible = false
        activity.binding.bottomNavigation.isVisible = false
    }

    /** A page opened from a deep link leaves the app on back, as the app that sent it expects. */
    fun setBackMode(intent: Intent) {
        backMode = if (GlobalServices.deepLinkManager.parse(intent) != null) BackMode.BackExits else BackMode.BackNavigates
    }

    suspend fun showTab(activity: CommunitiesWebviewActivity, idx: Int, forceReload: Boolean) {
        // An index with no tab changes nothing.
        val fragment = navFragmentManager[idx] ?: return
        activity.fragmentContainer.showTab(fragment)
        currentIdx = idx
        toggleUi(activity, idx)
        (fragment as? CommunityWebViewFragment)?.loadUrl(if (forceReload) LoadUrlMode.ForceLocation else LoadUrlMode.Location)
    }

    fun showMoreTabMenu(activity: CommunitiesWebviewActivity) {
        // The More menu starts at the bar's last slot, the one the More item takes. Item ids are
        // tab indexes.
        val first = activity.binding.bottomNavigation.maxItemCount - 1
        // Only one More menu is open at a time.
        moreTabMenu?.dismiss()
        moreTabMenu = PopupMenu(activity, activity.binding.bottomNavigation).apply {
            labels.drop(first).forEachIndexed { i, label -> menu.add(Menu.NONE, first + i, i, label) }
            setOnMenuItemClickListener { item ->
                urlOverrideHandler.selectTab(activity, this@TabNavigator2, item.itemId, false)
                true
            }
            show()
        }
    }

    fun hideMoreTabMenu(activity: CommunitiesWebviewActivity) {
        moreTabMenu?.dismiss()
        moreTabMenu = null
    }
}
