// Stand-in for the maker's runtime facade reader: parses the app configuration bundled in assets/facade.json.
package com.salesforce.mysalesforce.facade.runtime

import android.content.Context
import com.salesforce.obnerex.facade.api.AppTypeCompat
import com.salesforce.obnerex.facade.api.FacadeCompat
import com.salesforce.obnerex.facade.api.MobileOsCompat
import com.salesforce.obnerex.facade.api.UserPermissionCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherAppCenterCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherBrandingCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherConnectedAppCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherFacadeCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherMarketingCloudPushCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherMultiAppSsoIdentityProviderCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherMultiAppSsoServiceProviderCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherSalesforcePushCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherSecuritySdkCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherServerCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherSnapshotDetectionCompact
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherUrlManagementCompat
import org.json.JSONArray
import org.json.JSONObject

fun Context.readRuntimeFacade(fileName: String = "facade.json"): FacadeCompat =
    parseFacade(JSONObject(assets.open(fileName).bufferedReader().use { it.readText() }))

internal fun parseFacade(json: JSONObject): FacadeCompat = with(json) {
    val urls = getJSONObject("urlManagement")
    PublisherFacadeCompat(
        version = getString("version"),
        versionCode = getString("versionCode"),
        appName = getString("appName"),
        appId = getString("appId"),
        appType = AppTypeCompat.valueOf(getString("appType")),
        mobileOs = MobileOsCompat.valueOf(getString("mobileOs")),
        connectedApp = PublisherConnectedAppCompat(
            getJSONObject("connectedApp").getBoolean("enableNativeBrowserAuthentication"),
        ),
        appCenter = getJSONObject("appCenter").run { PublisherAppCenterCompat(getString("appSecret"), getString("url")) },
        deepLinkPatterns = getJSONArray("deepLinkPatterns").strings(),
        marketingCloudPushes = getJSONArray("marketingCloudPushes").objects().map {
            PublisherMarketingCloudPushCompat(it.getBoolean("delayRegistrationUntilContactKeyIsSet"))
        },
        servers = getJSONArray("servers").objects().map {
            PublisherServerCompat(it.getString("url"), it.getBoolean("hasSlashS"), it.getBoolean("isLwr"), it.getBoolean("isSandbox"))
        },
        userPermissions = getJSONArray("userPermissions").strings().map { UserPermissionCompat.valueOf(it) },
        urlManagement = PublisherUrlManagementCompat(
            withinApp = urls.getJSONArray("withinApp").strings(),
            external = urls.getJSONArray("external").strings(),
            externalBrowser = urls.getJSONArray("externalBrowser").strings(),
            inAppBrowser = urls.getJSONArray("inAppBrowser").strings(),
            sharedCookie = urls.getJSONArray("sharedCookie").strings(),
            logout = urls.getJSONArray("logout").strings(),
        ),
        salesforcePush = PublisherSalesforcePushCompat(getJSONObject("salesforcePush").getBoolean("enabled")),
        branding = PublisherBrandingCompat(getJSONObject("branding").getString("primaryColor")),
        securitySDK = PublisherSecuritySdkCompat(getJSONObject("securitySdk").getBoolean("enabled")),
        multiAppSsoServiceProviders = getJSONArray("multiAppSsoServiceProviders").objects().map {
            PublisherMultiAppSsoServiceProviderCompat(it.getString("scheme"), it.getString("consumerKey"), it.getString("redirectUri"))
        },
        multiAppSsoIdentityProvider = optJSONObject("multiAppSsoIdentityProvider")?.let {
            PublisherMultiAppSsoIdentityProviderCompat(it.optString("scheme").ifEmpty { null })
        },
        snapshotDetection = PublisherSnapshotDetectionCompact(getJSONObject("snapshotDetection").getBoolean("enabled")),
    )
}

private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
