package com.obnerex.community.featureflags

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.buildErrorEvent
import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.JavaScriptAPI
import com.obnerex.community.data.Logger
import com.obnerex.community.javascript.EvaluationResult
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.marker.setIsSuccess
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.AppServices
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import java.lang.ref.WeakReference

class GaterFlagsHandlerImpl(
    override val params: JavaScriptAPI.GaterFlagsAPI.Params,
    override val logger: Logger,
    override val activityRef: WeakReference<CommunitiesWebviewActivity>,
    val markerScope: MarkerScope<GlobalMarker>,
) : GaterFlagsHandler, MarkerScope<GlobalMarker> by markerScope {

    private var completionBlock: (suspend () -> Unit)? = null
    /**
     * Read once at construction; fetchGaterFlags checks the cache again on each call.
     */
    override val isCacheAvailable = MutableStateFlow(AppServices.isFlagsCacheAvailable())

    init {
        // The fetched flag lives in the companion object and is shared by every instance, so each
        // new handler clears it and allows one fresh fetch.
        resetGaterFlagsFetchStatus()
    }

    private val activity: CommunitiesWebviewActivity?
        get() = activityRef.get()

    override suspend fun fetchGaterFlagsIfNeeded(onCompletion: (suspend () -> Unit)?) {
        if (isGaterFlagsFetched) {
            onCompletion?.invoke()
            return
        }

        // Set before the fetch starts, so it stays true even when the fetch fails or the activity
        // is gone; only resetGaterFlagsFetchStatus allows another try.
        isGaterFlagsFetched = true
        fetchGaterFlags(onCompletion)
    }

    override suspend fun fetchGaterFlags(onCompletion: (suspend () -> Unit)?) {
        // With cached flags the caller continues right away; otherwise completion waits for the fetch result.
        if (AppServices.isFlagsCacheAvailable()) {
            onCompletion?.invoke()
        } else {
            // Stored only when there is no cache; with a cache the caller was already resumed
            // above, and a block left from an earlier fetch stays until a result arrives.
            completionBlock = onCompletion
        }
        start(GlobalMarker.GaterFlagsFetch) {
            setEventAttributes(GlobalServices.userManager.buildEventAttr())
        }
        val currentActivity = activity
        if (currentActivity == null) {
            endError(GlobalMarker.GaterFlagsFetch) {
                setEventAttributes(GlobalServices.userManager.buildErrorEvent(msg = "Activity is null, cannot fetch Gater Flags"))
            }
            // No script runs, so neither callback fires; the stored completion block runs here.
            invokeCompletion()
            return
        }

        val script = JavaScriptAPI.gaterFlags(params)

        val firstTab = currentActivity
            .navigationPosition
            .first()

        // An Error result means the script did not run, so no callback follows: the marker ends and
        // the completion runs here. Otherwise success or failure of the fetch itself is reported
        // later through onGateFlagsFetchSuccess or onGateFlagsFetchFailed.
        val result = firstTab.engine.evaluateJavaScript(
            firstTab.engine,
            script
        )
        if (result is EvaluationResult.Error) {
            logger.e("Gater Flags HAM Execution Failed with error $result")
            endError(GlobalMarker.GaterFlagsFetch) {
                setEventAttributes(
                    GlobalServices.userManager.buildErrorEvent(msg = "Gater Flags HAM Execution Failed $result\"")
                )
            }
            invokeCompletion()
        }
    }

    override fun onGateFlagsFetchSuccess(json: String?) {
        try {
            if (json != null) {
                // jsonObject throws when the top level is not an object, for example an array; the
                // catch below turns that into an error marker.
                val data = Json.parseToJsonElement(json).jsonObject
                val dataMap : Map<String, JsonElement> = data.toMap()

                AppServices.updateGaterFlags(dataMap)
                end(GlobalMarker.GaterFlagsFetch) {
                    setEventAttributes(GlobalServices.userManager.buildEventAttr())
                    setIsSuccess(true)
                }
            } else {
                endError(GlobalMarker.GaterFlagsFetch) {
                    setEventAttributes(
                        GlobalServices.userManager.buildErrorEvent(msg = "Gate flags response is null")
                    )
                }
            }
        } catch (e: Exception) {
            endError(GlobalMarker.GaterFlagsFetch) {
                setEventAttributes(
                    GlobalServices.userManager.buildErrorEvent(e)
                )
            }
        }
        // Runs after success, a null body and a parse failure alike, so a waiting caller always
        // resumes.
        invokeCompletion()
    }

    override fun onGateFlagsFetchFailed(error: String?) {
        endError(GlobalMarker.GaterFlagsFetch) {
            setEventAttributes(GlobalServices.userManager.buildErrorEvent(msg = error))
        }
        invokeCompletion()
    }

    private fun invokeCompletion() {
        BackgroundScope.launch {
            // completionBlock is read when the coroutine runs, not when it is launched, so a later
            // fetchGaterFlags that stores a new block before this runs gets that block called
            // instead. It is cleared, so a later result does not run it again.
            val block = completionBlock
            completionBlock = null
            block?.invoke()
        }
    }

    companion object {
        private var isGaterFlagsFetched = false
        fun resetGaterFlagsFetchStatus() {
            isGaterFlagsFetched = false
        }
        const val PLATFORM = "Android"
    }
}
