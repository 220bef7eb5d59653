package com.obnerex.community.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.JavaScriptAPI
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.navigation.urlloader.LoadUrlResult
import com.obnerex.community.navigation.urlloader.UrlLoader2
import com.obnerex.community.navigation.urlloader.UrlLoader2Impl
import com.obnerex.community.uri.uriOrNull
import com.obnerex.community.webview.CommunityWebViewEngine
import com.obnerex.community.webview.WebViewEngineConfig
import java.net.URI

/**
 * One tab of the main screen: a community web view and the loader of its pages. The first tab's
 * web view is the main one, whose page drives bootstrap and the native navigation.
 */
class CommunityWebViewFragment : Fragment(), WebViewUrlLoader {

    /** The page this tab stands for. */
    val location: URI? get() = arguments?.getString(ARG_LOCATION).uriOrNull()

    /**
     * Missing arguments read as a background tab.
     */
    private val isMain: Boolean get() = arguments?.getBoolean(ARG_IS_MAIN) == true

    // Built on first use, which may come before the view: the bridges need only the activity.
    private val lazyEngine = lazy {
        CommunityWebViewEngine(
            requireActivity() as CommunitiesWebviewActivity,
            GlobalServices.webKitManager,
            WebViewEngineConfig(isMainWebView = isMain, shouldAddDownloadListener = true),
        ).also { it.init() }
    }
    /**
     * Reading engine builds it. onDestroy checks lazyEngine instead, so a tab that was never used
     * does not build a web view just to destroy it.
     */
    val engine: CommunityWebViewEngine by lazyEngine

    /**
     * Built on the first load. The location is read once from the tab's arguments.
     */
    private val urlLoader: UrlLoader2 by lazy {
        UrlLoader2Impl(
            getCurrentUrl = { engine.url.uriOrNull() },
            location = location,
            frontDoorManager = GlobalServices.frontDoorManager,
            markerScope = GlobalServices.markerScope,
            webViewUrlLoader = this,
            authRequiredCallback = engine.webviewClient,
            urlLoaderCallback = engine.internalBridgeJsInterface,
        )
    }

    /**
     * The same web view is reused when the view is recreated. It is first taken from its old
     * parent, because a view that still has a parent cannot be added again.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        engine.also { (it.parent as? ViewGroup)?.removeView(it) }

    override fun onDestroy() {
        if (lazyEngine.isInitialized()) engine.destroy()
        super.onDestroy()
    }

    suspend fun loadUrl(mode: LoadUrlMode): LoadUrlResult = urlLoader.loadUrl(mode)

    suspend fun awaitVisuallyReady() = engine.internalBridgeJsInterface.awaitVisuallyReady()

    suspend fun awaitJSReady() = engine.internalBridgeJsInterface.awaitJSReady()

    /** Loads [url] straight into the web view, bypassing the tab's loader. */
    override suspend fun loadUrl(url: URI) {
        engine.loadUrlInWebview(url.toString(), isMain)
    }

    override suspend fun openRecord(pageRef: String) {
        engine.evaluateJavaScript(engine, JavaScriptAPI.navigateTo(pageRef))
    }

    companion object {
        private const val ARG_LOCATION = "location"
        private const val ARG_IS_MAIN = "isMain"

        fun create(location: URI, isMain: Boolean) = CommunityWebViewFragment().apply {
            // Only a string and a boolean go into the arguments, so the tab can be rebuilt from
            // them after recreation.
            arguments = bundleOf(ARG_LOCATION to location.toString(), ARG_IS_MAIN to isMain)
        }
    }
}
