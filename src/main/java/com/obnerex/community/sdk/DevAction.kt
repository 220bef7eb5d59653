package com.obnerex.community.sdk

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.obnerex.community.R

/**
 * The dev menu's actions, the SDK's and the app's, each with its title and icon.
 */
enum class DevAction(@StringRes val title: Int, @DrawableRes val icon: Int) {
    /**
     * The first three titles come from the SDK's strings, the rest from the app's.
     */
    ShowDevInfo(com.salesforce.androidsdk.R.string.sf__dev_action_dev_info, android.R.drawable.ic_menu_info_details),
    Logout(com.salesforce.androidsdk.R.string.sf__dev_action_logout, android.R.drawable.ic_lock_power_off),
    SwitchUser(com.salesforce.androidsdk.R.string.sf__dev_action_switch_user, android.R.drawable.ic_menu_myplaces),
    SwitchSite(R.string.dev_action_switch_site, android.R.drawable.ic_menu_manage),
    SendFeedback(R.string.dev_action_send_feedback, android.R.drawable.ic_menu_send),
    FeatureFlags(R.string.dev_action_feature_flags, android.R.drawable.ic_menu_preferences),
    ResetFeatureFlags(R.string.dev_action_reset_feature_flags, android.R.drawable.ic_menu_revert);

    companion object {
        /** The action that a dev menu entry titled [title] stands for. */
        fun getWithIcon(context: Context, title: String): DevAction =
            entries.first { context.getString(it.title) == title }
    }
}
