package com.obnerex.community.faultcheck

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.User
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.uri.withoutSlashS
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import java.io.IOException

/**
 * Checks that the signed-in user may call the site's API, which the native navigation and the
 * session refresh rely on.
 */
class AccessFaultManager {

    sealed class AccessResult {
        data object SUCCESS : AccessResult()
        /** API access is turned off for the site or the user. */
        data class NOACCESS(val message: String?) : AccessResult()
        data class FAIL(val code: Int, val message: String?) : AccessResult()
        /** The check itself could not be made. */
        data object ERROR : AccessResult()

        /**
         * Text for display or logs; FAIL puts the HTTP code first, for example "500: API access
         * check failed".
         */
        fun accessMessage(): String = when (this) {
            SUCCESS -> "API access is enabled"
            is NOACCESS -> message ?: "API access is disabled"
            is FAIL -> "$code: ${message ?: "API access check failed"}"
            ERROR -> "API access check could not be made"
        }
    }

    /**
     * A guest has no session to check, so only a signed-in user's check makes a request.
     */
    suspend fun performApiAccessCheck(): AccessResult {
        val userManager = GlobalServices.userManager
        // Any other user state counts as SUCCESS without a network call.
        if (userManager.user !is User.LoggedIn) return AccessResult.SUCCESS
        // execute() blocks, so the call runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                val site = CurrentCommunityUrlManager.getCurrentCommunityURL()
                val base = (site.withoutSlashS ?: site).toString().trimEnd('/')
                val request = Request.Builder().url("$base/$ACCESS_CHECK_PATH").build()
                // The user's REST client signs the request and refreshes an expired token once.
                val client = userManager.restClient.okHttpClientBuilder.build()
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    when {
                        response.isSuccessful -> AccessResult.SUCCESS
                        // Only a 403 carrying one of these codes means access is off; any other
                        // 403 is FAIL.
                        response.code == 403 && errorCode(body) in API_DISABLED_CODES ->
                            AccessResult.NOACCESS(errorMessage(body))
                        else -> AccessResult.FAIL(response.code, errorMessage(body))
                    }
                }
            } catch (e: IOException) {
                GlobalServices.logger.e("The API access check failed", e)
                AccessResult.ERROR
            }
        }
    }

    // API errors come as [{"errorCode": "...", "message": "..."}]
    private fun errorCode(body: String): String? = firstError(body, "errorCode")

    private fun errorMessage(body: String): String? = firstError(body, "message")

    private fun firstError(body: String, key: String): String? =
        runCatching { JSONArray(body).getJSONObject(0).optString(key) }.getOrNull()?.ifEmpty { null }

    private companion object {
        /**
         * Resolved against the site's base, with /s removed.
         */
        const val ACCESS_CHECK_PATH = "services/data/v62.0/chatter/users/me"
        val API_DISABLED_CODES = setOf("API_DISABLED_FOR_ORG", "API_CURRENTLY_DISABLED")
    }
}
