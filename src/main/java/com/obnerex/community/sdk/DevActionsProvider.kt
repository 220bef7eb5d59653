/*
 * Builds the developer menu entries that the app adds to the Mobile SDK's dev action map, and
 * turns that map into bottom drawer items. Each entry is keyed by its localized title and wraps a
 * suspend block in a DevActionHandler that launches the block in a chosen scope when selected.
 * Actions that open screens run in AppScope, while resetting feature flags runs in
 * BackgroundScope.
 */
package com.obnerex.community.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.obnerex.community.activity.FeedbackActivity
import com.obnerex.community.activity.SandboxSwitcherActivity
import com.obnerex.community.activity.ui.bottomdrawer.BottomDrawerMenuItem
import com.obnerex.community.featureflags.ui.FeatureFlagsActivity
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.AppServices
import com.salesforce.androidsdk.app.SalesforceSDKManager.DevActionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun LinkedHashMap<String, DevActionHandler>.addAction(
    action: DevAction,
    context: Context,
    scope: CoroutineScope,
    block: suspend () -> Unit
) {
    // Keys are titles, so two actions with the same title string overwrite each other;
    // LinkedHashMap keeps insertion order for the menu.
    put(context.getString(action.title), object : DevActionHandler {
        override fun onSelected() {
            scope.launch { block() }
        }
    })
}

// Maps each dev action title to a bottom drawer item with its icon
fun LinkedHashMap<String, DevActionHandler>.toMenuItemsWithIcons(context: Context): List<BottomDrawerMenuItem> =
    entries.map { (key, value) ->
        BottomDrawerMenuItem(DevAction.getWithIcon(context, key), value)
    }

// Adds the app's own dev actions after the SDK's; the dev info screen replaces the SDK's dialog
internal fun LinkedHashMap<String, DevActionHandler>.addCommunityDevActions(activity: Activity) {
    addAction(DevAction.ShowDevInfo, activity, AppScope) {
        activity.startActivity(Intent(activity, CommunityDevInfoActivity::class.java))
    }
    addAction(DevAction.SwitchSite, activity, AppScope) {
        activity.startActivity(Intent(activity, SandboxSwitcherActivity::class.java))
    }
    addAction(DevAction.SendFeedback, activity, AppScope) {
        activity.startActivity(Intent(activity, FeedbackActivity::class.java))
    }
    addAction(DevAction.FeatureFlags, activity, AppScope) {
        activity.startActivity(Intent(activity, FeatureFlagsActivity::class.java))
    }
    addAction(DevAction.ResetFeatureFlags, activity, BackgroundScope) { AppServices.resetFeatureFlags() }
}
