/*
 * Copies the facade's multi-app sign-on settings into the SDK manager after disabling web server
 * authentication.
 */
package com.obnerex.community.msdk.sdk

import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.auth.idp.SPConfig
import com.salesforce.obnerex.facade.api.FacadeCompat

internal fun bindMsdkFacadeOptions(facade: FacadeCompat, sdk: SalesforceSDKManager) {
    sdk.useWebServerAuthentication = false
    facade.multiAppSsoIdentityProvider
        ?.run {
            // A null provider or null scheme leaves the existing package name in place.
            scheme?.let {
                sdk.idpAppPackageName = it
            }
        }
    // Each provider maps to an SPConfig with the main activity's class name and api and web
    // scopes, and an empty list leaves allowedSPApps unchanged.
    facade.multiAppSsoServiceProviders
        .map { facadeMultiAppSso ->
            SPConfig(
                facadeMultiAppSso.scheme,
                sdk.mainActivityClass.name,
                facadeMultiAppSso.consumerKey,
                facadeMultiAppSso.redirectUri,
                arrayOf("api", "web")
            )
        }
        .takeIf { it.isNotEmpty() }
        ?.let {
            sdk.allowedSPApps = it
        }
}
