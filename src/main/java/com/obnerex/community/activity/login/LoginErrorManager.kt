/*
 * Keeps a nullable error that onLoadUrl sets when the URL is the current community's start page
 * and onReset clears.
 */
package com.obnerex.community.activity.login

import com.obnerex.community.sdk.isStartPageOf
import java.net.URI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull

class LoginErrorManager(
    private val currentCommunityUrl: StateFlow<URI?>,
) {
    private val state = MutableStateFlow<LoginErrorState?>(null)

    internal fun onReset() {
        state.value = null
    }

    internal fun onLoadUrl(url: String?) {
        if (url.isStartPageOf(currentCommunityUrl)) {
            state.value = LoginErrorState.CommunityLoadedInLoginActivity
        }
    }

    /**
     * Null values are filtered out, and as a state flow, repeated equal errors emit once.
     */
    fun onError(): Flow<LoginErrorState> = state.asSharedFlow().filterNotNull()
}
