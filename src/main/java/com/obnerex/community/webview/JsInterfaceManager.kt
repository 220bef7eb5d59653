package com.obnerex.community.webview

import android.webkit.WebView
import com.obnerex.community.CommunitiesWebviewPermissionManager
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.bridge.OauthBridgeInterface
import com.obnerex.community.javascript.EvaluationResult
import com.obnerex.community.javascript.JavascriptEvaluator
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gives the page its ways into the app: the JS interfaces are added to the WebView under their
 * names when it is built, and [injectSources] puts the bridge script into each page that starts.
 */
class JsInterfaceManager(
    private val activity: CommunitiesWebviewActivity,
    private val webView: CommunityWebView,
    internalBridgeJsInterface: InternalBridgeJsInterface,
    bridgeJsInterface: BridgeJsInterface,
    promiseJsInterface: PromiseJsInterface,
    oauthJsInterface: OauthBridgeInterface,
    private val injectedJSPath: File,
    @Suppress("UNUSED_PARAMETER") permissionManager: CommunitiesWebviewPermissionManager,
) {
    init {
        listOf(internalBridgeJsInterface, bridgeJsInterface, promiseJsInterface, oauthJsInterface)
            .forEach { webView.addJavascriptInterface(it, it.jsName) }
    }

    /** The injected script, read once: every page start of this WebView injects the same file. */
    private var injectedSource: String? = null

    /**
     * Injection runs on the app's scope, so it may come after the activity is gone; a destroyed
     * screen's WebView gets nothing.
     */
    suspend fun injectSources(view: WebView) {
        if (activity.isDestroyed) return
        val source = injectedSource
            ?: withContext(Dispatchers.IO) { JavascriptEvaluator.getJavascriptAsString(view, injectedJSPath) }.also { injectedSource = it }
        val result = webView.evaluateJavaScript(view, source)
        if (result is EvaluationResult.Error) {
            GlobalServices.logger.e("Could not inject ${injectedJSPath.name}: ${result.message}")
        }
    }
}
