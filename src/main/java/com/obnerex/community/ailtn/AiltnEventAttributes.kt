package com.obnerex.community.ailtn

import android.net.ConnectivityManager
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.AuthState
import com.obnerex.community.service.UserManager
import org.json.JSONObject

/**
 * The attributes shared by the app's AILTN events; a null field is left out. An event that carries
 * an error reason or code counts as an error.
 */
data class AiltnEventAttributes(
    val isUserLoggedIn: Boolean? = null,
    val errorReason: String? = null,
    val errorCode: String? = null,
    val networkSpeed: String? = null,
    val networkStatus: String? = null,
) {
    /**
     * An error code with no reason still counts as an error.
     */
    val isError: Boolean
        get() = errorReason != null || errorCode != null

    /**
     * Only non-null fields are written, so a missing key means unknown, not false.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        isUserLoggedIn?.let { put("isUserLoggedIn", it) }
        errorReason?.let { put("errorReason", it) }
        errorCode?.let { put("errorCode", it) }
        networkSpeed?.let { put("networkSpeed", it) }
        networkStatus?.let { put("networkStatus", it) }
    }
}

/**
 * Carries only the sign-in state. Every other field is left out.
 */
fun buildEventAttr(userManager: UserManager) =
    AiltnEventAttributes(isUserLoggedIn = userManager.authState == AuthState.IsLoggedIn)

// Callers use both forms; the JVM name keeps the two apart.
@JvmName("buildUserEventAttr")
fun UserManager.buildEventAttr() = buildEventAttr(this)

/**
 * The reason is the first message given, else the error type; an error event always has a reason,
 * so it is an error even when its message is null.
 */
fun buildErrorEvent(
    userManager: UserManager,
    errorCode: String? = null,
    errorType: String? = null,
    errorMsg: String? = null,
    error: String? = null,
) = buildEventAttr(userManager).copy(
    errorReason = errorMsg ?: error ?: errorType ?: "Unknown",
    errorCode = errorCode,
)

/**
 * Message order is errorMessage, then msg, then the throwable's message, then its class name. With
 * none of these, the reason is "Unknown".
 */
fun UserManager.buildErrorEvent(e: Throwable? = null, errorMessage: String? = null, msg: String? = null) =
    buildErrorEvent(this, errorMsg = errorMessage ?: msg ?: e?.let { it.message ?: it::class.simpleName })

/**
 * Adds the current connection type and the downstream bandwidth of the active network to the
 * user's attributes.
 */
fun buildNetworkLogEventAttr(): AiltnEventAttributes {
    val connectivity = GlobalServices.networkConnectivity
    val cm: ConnectivityManager = connectivity.connectivityManager
    return buildEventAttr(GlobalServices.userManager).copy(
        networkSpeed = cm.getNetworkCapabilities(cm.activeNetwork)?.let { "${it.linkDownstreamBandwidthKbps} kbps" },
        networkStatus = connectivity.connection.name,
    )
}
