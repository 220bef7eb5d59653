/*
 * Declares the user session contract. It covers the current user and auth state, a ready flag that
 * awaitUserReady can wait on, and flows for login status, auth key and session info. It also
 * covers login and logout, session refresh and sid cookie updates, analytics managers, and URL
 * resolution.
 */
package com.obnerex.community.service

import android.app.Activity
import android.content.Context

import com.obnerex.community.marker.CommunityLogoutReason
import com.obnerex.community.model.AuthState
import com.obnerex.community.model.User
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.rest.RestClient

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

import org.json.JSONObject

interface UserManager {
    val user: User
    /**
     * Because the flag is exposed as a MutableStateFlow, any holder of the interface can set it.
     */
    val ready: MutableStateFlow<Boolean>
    val restClient: RestClient
    val jsonCredentials: JSONObject
    val authState: AuthState
    val isLoggedIn: SharedFlow<Boolean>
    val authKey: SharedFlow<String>
    suspend fun awaitUserReady()

    /**
     * appRestartNecessary defaults to false, clearCookies defaults to true and onComplete defaults
     * to a no-op.
     */
    fun login(
        context: Context,
        appRestartNecessary: Boolean = false,
        clearCookies: Boolean = true,
        onComplete: () -> Unit = {}
    )

    /**
     * reason has no default, so every caller must state why the session ends; showLoginPage
     * defaults to true.
     */
    suspend fun logout(frontActivity: Activity? = null, showLoginPage: Boolean = true, reason: CommunityLogoutReason)
    fun startSessionUpdates()
    fun stopSessionUpdates()
    suspend fun refresh()
    suspend fun updateSessionCookies()
    suspend fun removeSessionSidCookies()
    fun getSessionUpdates(): Flow<UserSessionInfo?>
    fun retrieveAnalyticsManager(): SalesforceAnalyticsManager
    fun retrieveUnauthenticatedAnalyticsManager(): SalesforceAnalyticsManager

    suspend fun resolveUrl(path: String): String

    suspend fun getFrontdoorUrl(url: String): String
}
