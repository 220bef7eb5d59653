package com.obnerex.community.sdk

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import com.obnerex.community.R
import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.User
import com.obnerex.community.service.AppServices
import com.salesforce.androidsdk.app.SalesforceSDKManager.DevActionHandler

/**
 * The app's part of developer support: on for debuggable builds, it adds the app's actions to
 * the SDK's dev menu and gives the infos the dev info screen shows.
 */
class DevActionManager(private val context: Context) {

    /**
     * True only when the app is built debuggable.
     */
    val isDevSupportEnabled: Boolean
        get() = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /**
     * The SDK's map is changed in place and returned. Keys added here come after the SDK's in menu
     * order; a key already there keeps its place.
     */
    fun getDevActions(
        frontActivity: Activity,
        actions: LinkedHashMap<String, DevActionHandler>,
    ): LinkedHashMap<String, DevActionHandler> = actions.apply { addCommunityDevActions(frontActivity) }

    /** Label and value pairs. */
    val devSupportInfo: List<String>
        get() = listOf(
            context.getString(R.string.dev_info_app_version), appVersion(),
            context.getString(R.string.dev_info_site), AppServices.sites.active.value?.url.orEmpty(),
            context.getString(R.string.dev_info_user), if (GlobalServices.userManager.user is User.LoggedIn) "logged in" else "guest",
            context.getString(R.string.dev_info_biometrics_v2), ShowLoginActivityObserver.isBiometricsV2Enabled().toString(),
        )

    /**
     * For example "2.4.0 (240)": the version name, then the long version code. Keep the list above
     * in label, value order, since the info screen pairs its items two by two.
     */
    private fun appVersion(): String = context.packageManager.getPackageInfo(context.packageName, 0).let {
        "${it.versionName} (${it.longVersionCode})"
    }
}
