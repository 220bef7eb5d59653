/*
 * Describes why a user was logged out and turns it into marker attributes: markerAttributes
 * combines the user-initiated flag, a lowercase label for the reason and, when present, error
 * details, while mark records GlobalMarker.AppLogout with those attributes and stores the
 * resulting event on a launched coroutine.
 */
package com.obnerex.community.marker

import com.salesforce.androidsdk.analytics.manager.AnalyticsManager
import com.salesforce.androidsdk.auth.OAuth2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

data class CommunityLogoutReason(
    val logoutReason: OAuth2.LogoutReason,
    val errorCode: Int = -1,
    val errorReason: String = "Unknown"
) {
    fun isUserInitiated(): Boolean = when (logoutReason) {
        OAuth2.LogoutReason.USER_LOGOUT -> true
        else -> false
    }

    /**
     * The when has no else branch, so every reason needs its own label here; TOKEN_EXPIRED is
     * reported as refresh_token_expired.
     */
    fun logoutReason(msdkName: OAuth2.LogoutReason): String {
        return when (msdkName) {
            OAuth2.LogoutReason.USER_LOGOUT -> "user_logout"
            OAuth2.LogoutReason.CORRUPT_STATE -> "corrupt_state"
            OAuth2.LogoutReason.TOKEN_EXPIRED -> "refresh_token_expired"
            OAuth2.LogoutReason.SSDK_LOGOUT_POLICY -> "ssdk_logout_policy"
            OAuth2.LogoutReason.TIMEOUT -> "timeout"
            OAuth2.LogoutReason.UNEXPECTED -> "unexpected"
            OAuth2.LogoutReason.UNEXPECTED_RESPONSE -> "unexpected_response"
            OAuth2.LogoutReason.UNKNOWN -> "unknown"
            OAuth2.LogoutReason.REFRESH_TOKEN_ROTATED -> "refresh_token_rotated"
        }
    }

    fun markerAttributes(): Array<Pair<String, Any>> {
        val basic = mutableListOf<Pair<String, Any>>()
        basic.add("isUserInitiated" to isUserInitiated())
        // For TOKEN_EXPIRED with the default errorCode, the array is isUserInitiated=false and
        // logoutReason=refresh_token_expired.
        basic.add("logoutReason" to logoutReason(logoutReason))
        // Error details are only reported when an error code was supplied
        if (errorCode > -1) {
            basic.add("errorCode" to errorCode)
            basic.add("errorReason" to errorReason)
        }
        return basic.toTypedArray()
    }

    fun mark(
        markerScope: MarkerScope<GlobalMarker>,
        analyticsManager: AnalyticsManager,
        scope: CoroutineScope
    ) {
        markerScope.mark(
            GlobalMarker.AppLogout,
            { setAttributes(*markerAttributes()) },
            {
                // The event is stored in a coroutine on the caller's scope, so mark can return
                // before it is stored.
                scope.launch {
                    analyticsManager.eventStoreManager.storeEvent(it)
                }
            }
        )
    }
}
