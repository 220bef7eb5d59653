package com.obnerex.community.featureflags

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.bridge.JavaScriptAPI
import com.obnerex.community.data.Logger
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.Flow

/**
 *GaterFlagsHandler is responsible for fetching and parsing flags from the API.
 */
interface GaterFlagsHandler{
    /**
     * Held weakly so the handler does not keep the activity alive. The reference may be null or
     * cleared, so check it before each use.
     */
    val activityRef: WeakReference<CommunitiesWebviewActivity>?
    val params: JavaScriptAPI.GaterFlagsAPI.Params
    val logger: Logger

    /**
     * Called when the gater flags were fetched successfully.
     */
    fun onGateFlagsFetchSuccess(json: String?)

    fun onGateFlagsFetchFailed(error: String?)

    /**
     * Fetch Gater flags from backend and update in cache. As well as inform cache update.
     */
     suspend fun fetchGaterFlags(onCompletion: (suspend () -> Unit)? = null)

    val isCacheAvailable: Flow<Boolean?>

    suspend fun fetchGaterFlagsIfNeeded(onCompletion: (suspend () -> Unit)?)
}
