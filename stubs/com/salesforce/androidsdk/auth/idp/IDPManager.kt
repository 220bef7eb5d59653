// Stand-in for the maker's mobile SDK: the identity provider side of sign-in shared between apps.
package com.salesforce.androidsdk.auth.idp

/** Present only while the app has service provider apps to sign in. */
class IDPManager(val allowedSPApps: List<SPConfig>)
