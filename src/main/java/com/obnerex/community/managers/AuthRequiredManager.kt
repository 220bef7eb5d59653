package com.obnerex.community.managers

import com.obnerex.community.model.AuthState
import com.obnerex.community.sdk.AuthConfigUpdater
import com.obnerex.community.service.UserManager
import com.obnerex.community.uri.Location2
import com.obnerex.community.uri.MatchLocation2
import com.obnerex.community.uri.uriOrNull
import com.obnerex.community.uri.urlloader.AuthRequiredCallback
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Watches the URLs a WebView goes to and tells whether the last one asked for a signed-in user:
 * a sign-in page reached without one.
 */
class AuthRequiredManager(
    private val userManager: UserManager,
    private val matchLocation: MatchLocation2,
    private val authConfigUpdater: AuthConfigUpdater,
) : AuthRequiredCallback {

    /**
     * Volatile, so that onCheckAuth sees the URL most recently set from another thread.
     */
    @Volatile
    private var url: String? = null

    /** Null until the first URL has been checked. */
    private val isAuthRequired = MutableStateFlow<Boolean?>(null)

    fun onUrlSet(url: String?) {
        this.url = url
    }

    /**
     * A signed-in user sent to a sign-in page only needs a new session, which the URL override
     * takes care of; that is no auth requirement.
     */
    fun onCheckAuth() {
        // When url gives no URI, the last answer stands. If there was none yet, waiters keep
        // waiting.
        val uri = url.uriOrNull() ?: return
        isAuthRequired.value = userManager.authState != AuthState.IsLoggedIn &&
            matchLocation.match(uri, authConfigUpdater.authConfig.value) == Location2.FrontDoor
    }

    /**
     * Suspends until onCheckAuth has given a first answer, then returns the current one.
     */
    override suspend fun awaitIsAuthRequired(): Boolean = isAuthRequired.filterNotNull().first()
}
