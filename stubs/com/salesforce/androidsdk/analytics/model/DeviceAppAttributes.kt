// Stand-in for the maker's mobile SDK: the device and app that analytics events come from.
package com.salesforce.androidsdk.analytics.model

import android.os.Build
import com.salesforce.androidsdk.app.SalesforceSDKManager
import org.json.JSONObject

class DeviceAppAttributes(
    val appVersion: String,
    val appName: String,
    val osVersion: String,
    val osName: String,
    val mobileSdkVersion: String,
    val deviceModel: String,
    val deviceId: String,
    val clientId: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("appVersion", appVersion)
        .put("appName", appName)
        .put("osVersion", osVersion)
        .put("osName", osName)
        .put("mobileSdkVersion", mobileSdkVersion)
        .put("deviceModel", deviceModel)
        .put("deviceId", deviceId)
        .put("clientId", clientId)

    internal companion object {
        fun of(sdk: SalesforceSDKManager): DeviceAppAttributes {
            val context = sdk.appContext
            val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
            return DeviceAppAttributes(
                version.orEmpty(),
                SalesforceSDKManager.ailtnAppName ?: sdk.provideAppName().orEmpty(),
                Build.VERSION.RELEASE,
                "android",
                SalesforceSDKManager.SDK_VERSION,
                Build.MODEL,
                sdk.deviceId,
                sdk.loginOptions.oauthClientId,
            )
        }
    }
}
