// Stand-in for the maker's mobile SDK: the REST clients of the signed-in users and of guests, and the login options.
package com.salesforce.androidsdk.rest

import android.os.Bundle
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.auth.HttpAccess
import com.salesforce.androidsdk.auth.OAuth2
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

class ClientManager(private val sdk: SalesforceSDKManager) {

    class AccountInfoNotFoundException(message: String) : Exception(message)

    class LoginOptions(
        val jwt: String?,
        val url: String?,
        val oauthCallbackUrl: String,
        val oauthClientId: String,
        val oauthScopes: Array<String>,
        var additionalParameters: MutableMap<String, String>? = null,
    ) {
        fun asBundle() = Bundle().apply {
            putString(JWT, jwt)
            putString(URL, url)
            putString(CALLBACK_URL, oauthCallbackUrl)
            putString(CLIENT_ID, oauthClientId)
            putStringArray(SCOPES, oauthScopes)
            additionalParameters?.let { p -> putBundle(ADDITIONAL, Bundle().apply { p.forEach { (k, v) -> putString(k, v) } }) }
        }

        companion object {
            private const val JWT = "jwt"
            private const val URL = "url"
            private const val CALLBACK_URL = "oauthCallbackUrl"
            private const val CLIENT_ID = "oauthClientId"
            private const val SCOPES = "oauthScopes"
            private const val ADDITIONAL = "additionalParams"

            /** The options an intent's extras carry, or null when they carry none. */
            fun fromBundle(bundle: Bundle): LoginOptions? {
                val callbackUrl = bundle.getString(CALLBACK_URL) ?: return null
                val additional = bundle.getBundle(ADDITIONAL)?.let { b -> b.keySet().associateWithTo(HashMap()) { b.getString(it).orEmpty() } }
                return LoginOptions(bundle.getString(JWT), bundle.getString(URL), callbackUrl, bundle.getString(CLIENT_ID).orEmpty(),
                    bundle.getStringArray(SCOPES) ?: emptyArray(), additional)
            }
        }
    }

    private val clients = ConcurrentHashMap<UserAccount, RestClient>()
    private var unauthenticatedClient: RestClient? = null

    fun peekRestClient(): RestClient = peekRestClient(sdk.userAccountManager.currentUser)

    /** The same client while the user's servers stay the same, carrying the stored access token. */
    fun peekRestClient(account: UserAccount?): RestClient {
        val stored = sdk.userAccountManager.find(account)
            ?: throw AccountInfoNotFoundException("No signed-in account for user ${account?.userId}")
        val info = RestClient.ClientInfo(URI(stored.instanceServer), URI(stored.loginServer), stored.communityUrl?.let(::URI))
        return clients.compute(stored) { _, client ->
            client?.takeIf { it.clientInfo == info } ?: RestClient(info, stored.authToken) { refreshToken(stored) }
        }!!.also { it.authToken = stored.authToken }
    }

    /** The guest's client, for the selected login server. */
    @Synchronized
    fun peekUnauthenticatedRestClient(): RestClient {
        val info = sdk.loginServerManager.selectedLoginServer?.let { URI(it.url) }?.let { RestClient.ClientInfo(it, it, null) }
        return unauthenticatedClient?.takeIf { it.clientInfo == info }
            ?: RestClient(info, null, null).also { unauthenticatedClient = it }
    }

    /** Gets a new access token with the account's refresh token and stores it. */
    private fun refreshToken(account: UserAccount): String? {
        val stored = sdk.userAccountManager.find(account) ?: return null
        val refreshToken = stored.refreshToken ?: return null
        val tr = OAuth2.refreshAuthToken(HttpAccess.DEFAULT, URI(stored.loginServer), sdk.loginOptions.oauthClientId,
            refreshToken, sdk.additionalOauthKeys)
        val updated = stored.copy(
            authToken = tr.authToken,
            instanceServer = tr.instanceUrl ?: stored.instanceServer,
            additionalOauthValues = stored.additionalOauthValues + tr.additionalOauthValues,
        )
        sdk.userAccountManager.updateAccount(updated)
        return updated.authToken
    }
}
