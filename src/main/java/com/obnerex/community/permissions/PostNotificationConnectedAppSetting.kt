/*
 * Decides whether the post-notifications disclosure is offered, based on the
 * DISABLE_POST_NOTIFICATION connected-app setting. getDisclosureInfo asks
 * postNotificationDisabled, which reads the setting through
 * isPostNotificationDisabledInConnectedSettings and getConnectedSettings. For logged-in users
 * those fetch settings from the network and fall back to the prefs cached on the account. Every
 * user lookup goes through GlobalServices.userManager, so the result follows whichever user is
 * current when the call is made.
 */
package com.obnerex.community.permissions

import android.content.Context
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.l10n.R
import com.obnerex.community.model.User
import com.obnerex.community.prominentdisclosures.DisclosureInfo
import com.obnerex.community.prominentdisclosures.DisclosureInfoImpl
import com.obnerex.community.prominentdisclosures.DisclosureSource
import com.obnerex.community.sdk.CaselessMapSearch
import com.salesforce.androidsdk.accounts.UserAccount
import java.util.EnumSet

class PostNotificationConnectedAppSetting {
    companion object {
        const val DISABLE_POST_NOTIFICATION = "DISABLE_POST_NOTIFICATION"
    }

    fun getDisclosureInfo(context: Context, permission: Permission): List<DisclosureInfo> {
        // Any throwable raised while reading the setting is logged and swallowed, so the
        // disclosure is still returned as if the setting were unset.
        try {
            if (postNotificationDisabled()) {
                GlobalServices.logger.i("Returning empty list as post notifications are disabled")
                return emptyList()
            }
        } catch (exception: Throwable) {
            GlobalServices.logger.i("Connected app settings error")
        }
        return listOf(
            DisclosureInfoImpl(
                permission,
                EnumSet.of(DisclosureSource.MSDK),
                R.string.pd_post_notifications_header,
                listOf(context.getString(R.string.pd_post_notifications_usage_default)),
                com.obnerex.community.prominentdisclosures.R.drawable.baseline_notifications_64
            )
        )
    }

    /**
     * Returns the raw string stored under DISABLE_POST_NOTIFICATION for logged-in users, and null
     * for guests without reading any settings.
     */
    private fun isPostNotificationDisabledInConnectedSettings(): String? {
        return when (GlobalServices.userManager.user) {
            is User.Guest -> null
            is User.LoggedIn -> {
                val settings = CaselessMapSearch(getConnectedSettings())
                settings.search(DISABLE_POST_NOTIFICATION)
            }
        }
    }

    private fun getConnectedSettings(): Map<String, String> {
        return when (
            val user =
                GlobalServices.userManager.user
        ) {
            is User.Guest -> {
                getNetworkSettingsFromAccount(user)
            }
            is User.LoggedIn -> {
                // An empty network result or any thrown error falls back to the account's cached
                // prefs.
                try {
                    val networkSettings =
                        GlobalServices.connectedAppSettings.retrieveNetworkSettings(
                            GlobalServices.userManager.restClient
                        )
                    if (networkSettings.isNotEmpty()) {
                        networkSettings
                    } else {
                        getNetworkSettingsFromAccount(user)
                    }
                } catch (exception: Throwable) {
                    GlobalServices.logger.i("Issue retrieving settings defaulting to cached values")
                    getNetworkSettingsFromAccount(user)
                }
            }
        }
    }

    /**
     * Gives an empty map when adminSettingsManager is null or getPrefs returns null, so callers
     * never receive null.
     */
    private fun getNetworkSettingsFromAccount(user: User): Map<String, String> =
        GlobalServices.sdkManager().adminSettingsManager?.getPrefs(UserAccount(user.bundle))
            ?: mutableMapOf<String, String>()

    /**
     * Kotlin's String?.toBoolean is true only for "true" in any letter case, so null (a guest or a
     * missing key) or a value such as "1" or "yes" yields false.
     */
    fun postNotificationDisabled(): Boolean {
        return isPostNotificationDisabledInConnectedSettings().toBoolean()
    }
}
