/*
 * Bridges a WebView's JavaScript to native code during web app startup. JavaScript calls the
 * @JavascriptInterface methods to report bootstrap, page load, gater flag and AILTN upload
 * results. Native callers suspend in awaitBootstrapped, awaitVisuallyReady and awaitJSReady until
 * the matching state flow holds Done. All three flows start at Waiting and go back to Waiting
 * through reset. Native navigation JSON comes either from the navigation memory or from
 * webAppBootstrapDone, with a wait capped by NAVIGATION_BOOTSTRAP_TIMEOUT. Bootstrap and AILTN
 * handling only run when mainWebview is true.
 */
package com.obnerex.community.ailtn

import android.webkit.JavascriptInterface
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.faultcheck.NavigationMemoryResult
import com.obnerex.community.featureflags.GaterFlagsHandler
import com.obnerex.community.interfaces.JsInterface
import com.obnerex.community.json.mapper
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.model.User
import com.obnerex.community.navigation.UrlLoaderCallback
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.UserManager
import com.obnerex.community.service.toFeatureMap
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import org.json.JSONException
import org.json.JSONObject

/**
 * This is an [InternalBridgeJsInterface] and a part of web app bootstrapping. It communicates with the HAM JsInterface and provides methods that
 * wait for the bootstrap signal from the Javascript. The web app is not bootstrapped until webAppBootstrapDone is called.
 */
class InternalBridgeJsInterface(
    val logger: Logger,
    private val networkConnectivity: NetworkConnectivity,
    private val ailtnSendLogsHandler: AiltnSendLogsHandler,
    private val gaterFlagsHandler: GaterFlagsHandler,
    private val userManager: UserManager,
    markerScope: MarkerScope<GlobalMarker>,
    private val mainWebview: Boolean = false,
) : JsInterface,
    UrlLoaderCallback,
    MarkerScope<GlobalMarker> by markerScope {

    /**
     * Holds Done with the native navigation JSON once bootstrap is reported, and awaitBootstrapped
     * waits on it.
     */
    val webAppBootstrap = MutableStateFlow<WebAppLoadingResult>(WebAppLoadingResult.Waiting)

    // Signals that the web app is ready for user interaction
    val webAppVisuallyReady = MutableStateFlow<WebAppLoadingResult>(WebAppLoadingResult.Waiting)

    // Signals that the page has been loaded (webAppPageLoadDone)
    val webAppPageLoad = MutableStateFlow<WebAppLoadingResult>(WebAppLoadingResult.Waiting)

    /**
     * Stays -1 until something assigns it, and is sent to JavaScript as it stands.
     */
    internal var nativeLoadTime: Long = -1

    @JavascriptInterface
    @Throws(JSONException::class)
    fun deviceAttributes(): String {
        // Logged-in users get the attributes cached in the companion, while guests and any thrown
        // error get an empty object. Because of this, the put calls below always have an object to
        // write into.
        val deviceAttributes = try {
            when (userManager.user) {
                is User.LoggedIn -> Companion.deviceAttributes ?: run {
                    logger.w("deviceAttributes: No device attributes found")
                    JSONObject()
                }
                is User.Guest -> JSONObject()
            }
        } catch (t: Throwable) {
            logger.e("deviceAttributes: Could not get device attributes", t)
            JSONObject()
        }
        return deviceAttributes
            .put("nativeLoadTime", nativeLoadTime)
            .put(
                "connectionType",
                when (networkConnectivity.connection) {
                    // Maps each connection state to the label JavaScript receives, for example
                    // WiFi becomes "Wifi".
                    NetworkConnectivity.Connection.Unknown -> "Unknown"
                    NetworkConnectivity.Connection.NoConnection -> "No connection"
                    NetworkConnectivity.Connection.WiFi -> "Wifi"
                    NetworkConnectivity.Connection.Cellular -> "Cellular"
                    NetworkConnectivity.Connection.Ethernet -> "Ethernet"
                },
            )
            .toString()
    }

    @JavascriptInterface
    fun webAppBootstrapDone(nativeNavigationJson: String?) {
        // Bootstrap from a non-main WebView is ignored, so its flows stay Waiting.
        if (!mainWebview) return

        // When cached flags exist, visually ready is signalled right away instead of waiting for
        // the gater flag fetch in webAppPageLoadDone.
        if (AppServices.isFlagsCacheAvailable()) {
            BackgroundScope.launch {
                webAppVisuallyReady.emit(WebAppLoadingResult.Done(null))
            }
        }

        BackgroundScope.launch {
            logger.i("The site has been bootstrapped. The JS framework has been initialized but not all functionality may be ready to use (webAppBootstrapDone)")
            // bootStrapComplete launches its own coroutine, so remember may run before the Done
            // emission. Storing the JSON lets a later awaitBootstrapped return it through
            // Remembered without waiting for JavaScript.
            bootStrapComplete(nativeNavigationJson)
            GlobalServices.networkCacheManager.remember(nativeNavigationJson)
        }
    }

    private fun bootStrapComplete(json: String?) {
        if (!mainWebview) return

        BackgroundScope.launch {
            logger.i("The site has been bootstrapped. The JS framework has been initialized but not all functionality may be ready to use (webAppBootstrapDone)")
            // Keeps the first Done. A second bootstrap with different JSON is dropped until reset
            // puts the flow back to Waiting.
            if (webAppBootstrap.value !is WebAppLoadingResult.Done) {
                webAppBootstrap.emit(WebAppLoadingResult.Done(nativeNavigationJson = json))
            }
        }
    }

    @JavascriptInterface
    fun webAppPageLoadDone(isReadyToReceiveAILTNCall: Boolean) {
        BackgroundScope.launch {
            // tryEmit on a MutableStateFlow always succeeds, so awaitJSReady resumes before the
            // gater flag fetch starts.
            webAppPageLoad.tryEmit(WebAppLoadingResult.Done(null))

            // The visually ready signal and the AILTN send only happen inside the callback given
            // to fetchGaterFlagsIfNeeded.
            gaterFlagsHandler.fetchGaterFlagsIfNeeded {
                webAppVisuallyReady.emit(WebAppLoadingResult.Done(null))
                logger.i("The site has been loaded. All functionality should be available (webAppPageLoadDone)")
                if (isReadyToReceiveAILTNCall) {
                    webAppReadyToReceiveAILTN()
                }
            }
        }
    }

    /**
     * Called from webAppPageLoadDone when JavaScript says it can receive AILTN calls.
     */
    suspend fun webAppReadyToReceiveAILTN() {
        if (!mainWebview) return

        logger.i("This site is using AILTN and the event payload will be sent (webAppPageLoadDone)")
        // The emission is launched in AppScope, so sendEventPayload does not wait for it.
        AppScope.launch {
            webAppVisuallyReady.emit(WebAppLoadingResult.Done(null))
        }
        ailtnSendLogsHandler.sendEventPayload()
    }

    @JavascriptInterface
    fun ailtnUploadComplete(txnId: String?) {
        logger.i("The AILTN event upload has completed")
        // Success and failure both go to handlePayloadResponse; a failure passes null instead of a
        // transaction id.
        ailtnSendLogsHandler.handlePayloadResponse(txnId)
    }

    @JavascriptInterface
    fun ailtnUploadFailed(error: String?) {
        logger.e("Error uploading AILTN events: ${error ?: "Unknown"}")
        ailtnSendLogsHandler.handlePayloadResponse(null)
    }

    @JavascriptInterface
    fun clientFeatures(): String = runCatching {
        mapper.encodeToString(AppServices.features.toFeatureMap())
    }.onFailure {
        logger.i("Error encoding features", it)
    }
        .getOrDefault("{}")

    override suspend fun reset() {
        // Setting all three flows to Waiting makes the next await calls suspend until JavaScript
        // reports again.
        webAppBootstrap.emit(WebAppLoadingResult.Waiting)
        webAppPageLoad.emit(WebAppLoadingResult.Waiting)
        webAppVisuallyReady.emit(WebAppLoadingResult.Waiting)
    }

    override val jsName: String
        get() = "_NativeInternalBridge"

    /**
     * Gets the native nav JSON for the current page, either remembered in the navigation memory or sent through
     * webAppBootstrapDone.
     *
     * @return The native nav JSON. It returns null if this is not the mainWebView or if waiting for the JSON timed out.
     */
    override suspend fun awaitBootstrapped(): String? = withContext(BackgroundScope.coroutineContext) {
        if (!mainWebview) return@withContext null

        // Remembered marks bootstrap done with the stored JSON and returns it at once, while
        // ShouldRemember waits for JavaScript.
        when (val result = GlobalServices.networkCacheManager.get()) {
            is NavigationMemoryResult.Remembered -> {
                bootStrapComplete(result.nativeNavJson)
                result.nativeNavJson
            }
            NavigationMemoryResult.ShouldRemember -> {
                logger.i("The navigation memory does not contain native nav JSON for the current URL. Waiting for the JSON to be sent through webappBootstrap.")
                // first suspends until the flow holds Done, so the cast cannot fail. A Done
                // carrying null JSON reaches the same null branch as a timeout.
                withTimeoutOrNull(NAVIGATION_BOOTSTRAP_TIMEOUT) {
                    (webAppBootstrap.first { it is WebAppLoadingResult.Done } as WebAppLoadingResult.Done).nativeNavigationJson
                }?.also {
                    logger.i("awaitBootstrap received native nav JSON and remembered it in the navigation memory.")
                } ?: run {
                    logger.i("awaitBootstrap timed out while waiting for JSON, so a null value will remembered in the navigation memory. Native nav UI will not be created and " +
                        "a single WebView experience will be used until the JSON is sent without timing out.")
                    null
                }
            }
        }
    }

    override suspend fun awaitVisuallyReady() {
        // Returns as soon as the flow holds Done, which can come from bootstrap with cached flags,
        // page load, or the AILTN path.
        webAppVisuallyReady.first { it is WebAppLoadingResult.Done }
    }

    override suspend fun awaitJSReady() {
        webAppPageLoad.first { it is WebAppLoadingResult.Done }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onGateFlagsFetchSuccess(json: String?) {
        // Records a GaterFlagsFetch marker with attributes built from GlobalServices.userManager,
        // not the constructor's userManager, then hands the JSON on.
        mark(GlobalMarker.GaterFlagsFetch) {
            setEventAttributes(buildEventAttr(GlobalServices.userManager))
        }
        gaterFlagsHandler.onGateFlagsFetchSuccess(json)
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onGateFlagsFetchFailed(error: String?) {
        // A null error is replaced by a fixed message in the marker, but the handler still
        // receives the original null.
        mark(GlobalMarker.GaterFlagsFetch) {
            setEventAttributes(
                buildErrorEvent(
                    userManager = GlobalServices.userManager,
                    error = error ?: "Error from HAM while fetching Gater Flags",
                ),
            )
        }
        gaterFlagsHandler.onGateFlagsFetchFailed(error)
    }

    companion object {
        /**
         * Shared by every instance and starts as an empty object. It becomes null when
         * getDeviceAppAttributes returns null, and deviceAttributes then logs a warning and uses
         * an empty object.
         */
        private var deviceAttributes: JSONObject? = JSONObject()
        fun setDeviceAttributes(user: User) {
            deviceAttributes = when (user) {
                is User.LoggedIn -> SalesforceAnalyticsManager.getDeviceAppAttributes()?.toJson()
                else -> JSONObject()
            }
        }
    }
}
