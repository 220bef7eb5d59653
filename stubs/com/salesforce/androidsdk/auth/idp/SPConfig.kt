// Stand-in for the maker's mobile SDK: a service provider app that this app, as identity provider, signs in.
package com.salesforce.androidsdk.auth.idp

class SPConfig(
    val appPackageName: String,
    val componentName: String,
    val oauthClientId: String,
    val oauthCallbackUrl: String,
    val oauthScopes: Array<String>,
)
