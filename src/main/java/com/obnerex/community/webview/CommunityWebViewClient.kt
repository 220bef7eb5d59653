/*
 * Routes the community WebView's navigation, page-lifecycle and error callbacks to helper
 * managers. Each navigation passes through one shared auth-required manager: it records the URL
 * and then runs an auth check. After that, an override manager decides whether to intercept. A
 * page start injects JS sources, and a page finish checks the DOM for a server error. HTTP status
 * 401 goes to a fallback, every other status goes to the error manager, and a crashed renderer's
 * view is removed and destroyed.
 */
package com.obnerex.community.webview

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.managers.AuthRequiredManager
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.uri.MatchLocation2
import com.obnerex.community.uri.urlloader.AuthRequiredCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Delegation means that a bare launch runs in the activity's coroutine scope, while the marker
 * calls go to markerScope.
 */
class CommunityWebViewClient(
    private val activity: CommunitiesWebviewActivity,
    userManager: CommunityUserManager,
    private val jsInterfaceManager: JsInterfaceManager,
    private val markerScope: MarkerScope<GlobalMarker>
) : WebViewClient(),
    MarkerScope<GlobalMarker> by markerScope,
    CoroutineScope by activity,
    AuthRequiredCallback {

    companion object {
        /**
         * This sits in the companion, so one lazily created instance is shared by every client in
         * the process.
         */
        private val handle401Error by lazy { handle401Error() }
    }

    /**
     * The statusCode read after onDomReady returns true comes from this instance, so the same
     * manager must serve both calls.
     */
    private val internalServerErrorManager: InternalServerErrorManager by lazy {
        InternalServerErrorManager(
            AppScope,
            markerScope
        )
    }
    private val overrideUrlLoadingManager: OverrideUrlLoadingManager by lazy {
        OverrideUrlLoadingManager(activity, userManager, markerScope)
    }

    private val internalServerErrorAlert: InternalServerErrorAlert by lazy {
        InternalServerErrorAlert(activity)
    }

    private val authRequiredManager = AuthRequiredManager(
        userManager,
        MatchLocation2,
        AppServices.authConfigUpdater
    )

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Builds a single tab-separated log line, and null parts print as "null".
        StringBuilder().apply {
            append("WebView Error Occurred:\t")
            append("URL: ${request?.url}\t")
            append("Error Code: ${error?.errorCode}\t")
            append("Error Description: ${error?.description}\t")
            append("HTTP Method: ${request?.method}\t")
            append("Is Redirect: ${request?.isRedirect}\t")
            append("Is Main Frame: ${request?.isForMainFrame}\t")
        }.also { GlobalServices.logger.e(it.toString()) }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // let is called without a safe call, so a null status still enters the branch and goes to
        // the error manager. For example, a 500 calls onHttpError(mimeType, 500), while a 401
        // calls the fallback with the view's context.
        errorResponse?.statusCode.let { code ->
            // 401 responses go to the fallback handler, everything else to the error manager
            if (null == code || 401 != code) {
                internalServerErrorManager.onHttpError(errorResponse?.mimeType, code)
            } else {
                handle401Error.fallback(view?.context)
            }

        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request yields the string "null". The URL is stored first, and then the overload
        // below runs onCheckAuth, keeping the set-then-check order.
        authRequiredManager.onUrlSet(request?.url.toString())
        return shouldOverrideUrlLoading(view, request?.url.toString())
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        authRequiredManager.onCheckAuth()
        return when {
            // Returns true when the manager intercepts the URL; otherwise the base class decides.
            overrideUrlLoadingManager.shouldOverrideUrlLoading(view, url) -> true
            else -> super.shouldOverrideUrlLoading(view, url)
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // WebView has crashed
        return when {
            // Handles only a CommunityWebView whose renderer actually crashed; any other case is
            // deferred to the base class.
            view is CommunityWebView
                    // Handled only on API >= 26
                    && detail?.didCrash() == true -> {
                activity.binding.webViewCollection.removeView(view)
                view.destroy()
                true
            }
            else -> super.onRenderProcessGone(view, detail)
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Inject the JS sources into the community web view
        if (view is CommunityWebView) {
            // Injection runs in AppScope and is not awaited, so the page load continues while the
            // sources are injected.
            AppScope.launch {
                jsInterfaceManager.injectSources(view)
            }
        }
        // Uses the same set-then-check order as a navigation request.
        authRequiredManager.onUrlSet(url)
        authRequiredManager.onCheckAuth()
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Check for an Internal Server Error on the DOM
        launch {
            if (internalServerErrorManager.onDomReady(view)) {
                internalServerErrorAlert.showAlertOnError(internalServerErrorManager.statusCode)
            }
        }
        super.onPageFinished(view, url)
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        // Reuses the override decision on each history update, which also triggers an auth check;
        // an intercepted URL makes the view step back.
        if (shouldOverrideUrlLoading(view, url)) {
            activity.launch { view?.goBack() }
        }
        super.doUpdateVisitedHistory(view, url, isReload)
    }

    /**
     * Satisfies AuthRequiredCallback by handing off to the shared auth-required manager.
     */
    override suspend fun awaitIsAuthRequired(): Boolean = authRequiredManager.awaitIsAuthRequired()
}
