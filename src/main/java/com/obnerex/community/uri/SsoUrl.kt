package com.obnerex.community.uri

import com.salesforce.androidsdk.util.AuthConfigUtil
import org.json.JSONArray

/**
 * True when [url] starts a single sign-on with one of the site's SAML or auth providers, as its
 * My Domain auth configuration lists them. Without a configuration no URL is an SSO URL.
 */
fun isSsoUrl(url: String, authConfig: AuthConfigUtil.MyDomainAuthConfig?): Boolean {
    val json = authConfig?.authConfig ?: return false
    val ssoUrls = listOf("SamlProviders", "AuthProviders").flatMap { providers ->
        json.optJSONArray(providers).orEmpty().mapNotNull { it.optString("SsoUrl").ifEmpty { null } }
    }
    // Provider URLs may carry their own query, so only the part before it is compared.
    return ssoUrls.any { url.startsWith(it.substringBefore('?')) }
}

private fun JSONArray?.orEmpty() =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
