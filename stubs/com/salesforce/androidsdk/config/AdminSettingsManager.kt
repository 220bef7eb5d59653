// Stand-in for the maker's mobile SDK: the connected app's custom attributes (admin settings) of each user.
package com.salesforce.androidsdk.config

import android.content.Context
import com.salesforce.androidsdk.accounts.UserAccount

class AdminSettingsManager(private val context: Context) {

    /** The settings last read from the identity service for this user; empty before that. */
    fun getPrefs(account: UserAccount?): Map<String, String> =
        account?.communityLevelFilenameSuffix?.let { prefsOf(it).all.mapValues { (_, v) -> v.toString() } }.orEmpty()

    fun setPrefs(settings: Map<String, String>, account: UserAccount) {
        val suffix = account.communityLevelFilenameSuffix ?: return
        prefsOf(suffix).edit().clear().apply { settings.forEach { (k, v) -> putString(k, v) } }.apply()
    }

    private fun prefsOf(suffix: String) = context.getSharedPreferences("sf_admin_prefs$suffix", Context.MODE_PRIVATE)
}
