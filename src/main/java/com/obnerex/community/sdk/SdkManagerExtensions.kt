/*
 * Resolves admin-gated preference values. getPref gives null for guests and, for logged-in users,
 * searches a settings map with CaselessMapSearch. getConnectedSettings supplies that map from
 * ConnectedAppSettings.map when it is non-empty, otherwise from the admin settings manager for the
 * current user, otherwise an empty map.
 */
package com.obnerex.community.sdk

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.User
import com.obnerex.community.network.ConnectedAppSettings

/** Returns admin-gated prefs always for a logged-in user */
fun getPref(key: String): String? {
    return when(val user = GlobalServices.userManager.user) {
        // always return null if a guest implementation
        is User.Guest -> null
        is User.LoggedIn -> {
            // With no admin settings manager, getConnectedSettings is never called and the search
            // runs over an empty map.
            val adminPrefs: Map<String, String> = if (GlobalServices.sdkManager().adminSettingsManager == null) mutableMapOf() else getConnectedSettings()
            CaselessMapSearch(adminPrefs).search(key)
        }
    }
}

fun getConnectedSettings(): Map<String, String> {
    return if (ConnectedAppSettings.map.isNotEmpty()) ConnectedAppSettings.map else GlobalServices.sdkManager().run {
        // A null manager or a null result from getPrefs both end in an empty map.
        adminSettingsManager?.getPrefs(userAccountManager.currentUser) ?: run {
            mutableMapOf()
        }
    }
}
