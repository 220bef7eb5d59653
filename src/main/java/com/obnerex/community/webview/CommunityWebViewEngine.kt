/*
 * Builds a WebView that wires JavaScript bridges, a promise manager, web and chrome clients and
 * download handling to the hosting activity, and drives its loading indicator. The init block
 * creates every collaborator once, and init() then hands them to setup. When the view attaches, a
 * background coroutine waits for the web app's visually-ready signal, or a timeout, and then
 * clears shouldShowIndicator. Until then, visibility changes choose between showing and hiding the
 * indicator. loadUrlInWebview records timing markers and may suspend on biometrics before it calls
 * the base loadUrl.
 */
package com.obnerex.community.webview

import android.view.View
import android.webkit.DownloadListener
import android.widget.FrameLayout
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.ailtn.WebAppLoadingResult
import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometricsv2.CommunitiesBiometricsService
import com.obnerex.community.bridge.ActionDispatcher
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.bridge.BridgePromiseManager
import com.obnerex.community.bridge.OauthBridgeInterface
import com.obnerex.community.downloads.CommunitiesWebViewDownloadListener
import com.obnerex.community.downloads.DownloadActionProcessorImpl
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.StartMode
import com.obnerex.community.marker.duration
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.PlayPubLoggerService
import com.obnerex.community.uri.urlloader.AuthRequiredCallback
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Custom Webview Class for CommunityApp to add download listener and handle authentication
 */
class CommunityWebViewEngine(
  activity: CommunitiesWebviewActivity,
  private val webkitManager: WebkitManager,
  private val webViewEngineConfig: WebViewEngineConfig
) : CommunityWebView(activity), CommunityWebViewEngineProvider {

  /**
   * Relative path handed unchanged to JsInterfaceManager in the init block.
   */
  private val injectedJSPath = File("bridge-interface.js")

  /**
   * These vals have no initializers and are each assigned exactly once in the init block below.
   */
  override val bridgeJsInterface: BridgeJsInterface
  private val oauthJsInterface: OauthBridgeInterface

  override val bridgePromiseManager: BridgePromiseManager
  override val jsInterfaceManager: JsInterfaceManager
  override val internalBridgeJsInterface: InternalBridgeJsInterface
  override val promiseJsInterface: PromiseJsInterface
  override val webChromeClient: CommunityWebChromeClient
  private val webViewClient: CommunityWebViewClient

  /**
   * Exposes the private client only through its AuthRequiredCallback type.
   */
  override val webviewClient: AuthRequiredCallback
    get() = webViewClient

  /**
   * Stays true until the visually-ready wait in onAttachedToWindow finishes, then stays false, so
   * later visibility changes only hide the indicator.
   */
  private var shouldShowIndicator = true

  init {
    // generateViewId returns an id that does not clash with aapt-generated ids.
    id = View.generateViewId()
    layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    )

    if (webViewEngineConfig.shouldAddDownloadListener) {
      // Goes through the overridden addDownloadListener, which posts the setter rather than
      // calling it directly.
      addDownloadListener(CommunitiesWebViewDownloadListener())
    }

    // Assignment order matters: this manager must exist before BridgeJsInterface receives it.
    // jsInterfaceManager needs all four interfaces, and webViewClient needs jsInterfaceManager.
    // webView and JSEvaluator are getters returning this, so they are usable here.
    bridgePromiseManager = BridgePromiseManager(AppScope, webView, JSEvaluator)
    bridgeJsInterface =
      BridgeJsInterface(
        logger = PlayPubLoggerService.logger,
        activity = WeakReference(activity),
        promiseManager = bridgePromiseManager,
        actionDispatcher = ActionDispatcher,
        downloadActionProcessor = DownloadActionProcessorImpl(GlobalServices.nativeDownloadManager)
      )

    internalBridgeJsInterface =
      InternalBridgeJsInterface(
        logger = PlayPubLoggerService.logger,
        networkConnectivity = GlobalServices.networkConnectivity,
        ailtnSendLogsHandler = activity.ailtnSendLogsHandler,
        gaterFlagsHandler = activity.gaterFlagsHandler,
        userManager = GlobalServices.userManager,
        markerScope = GlobalServices.markerScope,
        mainWebview = webViewEngineConfig.isMainWebView
      )

    promiseJsInterface =
      PromiseJsInterface(
        jsEvaluator = JSEvaluator,
        webView = WeakReference(webView),
        appScope = AppScope
      )

    oauthJsInterface = OauthBridgeInterface(WeakReference(activity))

    jsInterfaceManager =
      JsInterfaceManager(
        activity,
        this,
        internalBridgeJsInterface,
        bridgeJsInterface,
        promiseJsInterface,
        oauthJsInterface,
        injectedJSPath,
        activity.permissionManager,
      )

    webViewClient =
      CommunityWebViewClient(
        activity,
        GlobalServices.userManager,
        jsInterfaceManager,
        GlobalServices.markerScope,
      )

    webChromeClient =
      CommunityWebChromeClient(
        activity,
        activity.permissionManager,
        logger = PlayPubLoggerService.logger,
        prominentDisclosureManager = GlobalServices.prominentDisclosureManager,
        fileChooserManager = activity.fileChooserManager
      )
  }

  /**
   * Getters with no backing field, so reading them during construction already yields this
   * instance rather than null.
   */
  override val webView: CommunityWebViewEngine
    get() = this
  override val JSEvaluator: CommunityWebViewEngine
    get() = this

  /**
   * Passes the same instances built in the init block to setup and returns this so calls can be
   * chained.
   */
  fun init(): CommunityWebViewEngineProvider {
    setup(
      jsEvaluator = this,
      webChromeClient = webChromeClient,
      authRequiredCallback = webViewClient,
      webkitManager = webkitManager
    )
    return this
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Each attach launches its own coroutine on BackgroundScope.
    BackgroundScope.launch {
      try {
        val timeout = if (LibraryFeatureFlagsService.featureFlags.getValue(FeatureFlagName.AUTH_GUEST_TAB_CHANGE)) 5_000L else 70_000L
        // withTimeout takes milliseconds, so the wait for the visually-ready signal is capped at 5
        // s when AUTH_GUEST_TAB_CHANGE is on and 70 s otherwise. A timeout is logged and then
        // handled like success.
        withTimeout(timeout) { awaitVisuallyReady(this@CommunityWebViewEngine) }
      } catch (e: TimeoutCancellationException) {
        GlobalServices.logger.w("awaitVisuallyReady callback timeout.")
      }
      // Success and timeout both reach this point, so the indicator is cleared either way.
      shouldShowIndicator = false
      hideLoadingIndicator()
    }
  }

  override fun onVisibilityAggregated(isVisible: Boolean) {
    super.onVisibilityAggregated(isVisible)
    // Example: visible with the flag still true leads to a state check on AppScope that hides the
    // indicator if the web app reports Done and shows it otherwise. Becoming invisible, or any
    // call after the flag is cleared, hides it at once.
    if (isVisible && shouldShowIndicator) {
      AppScope.launch {
         if (internalBridgeJsInterface.webAppVisuallyReady.value is WebAppLoadingResult.Done) {
          hideLoadingIndicator()
        } else {
          showLoadingIndicator()
        }
      }
    } else {
      hideLoadingIndicator()
    }
  }

  override fun addDownloadListener(downloadListener: DownloadListener) {
    // post defers the setter to the view's message queue instead of calling it during
    // construction.
    post { setDownloadListener(downloadListener) }
  }

  /**
   * Suspends because the biometric gate below may wait before loading.
   */
  suspend fun loadUrlInWebview(url: String, isMainFragment: Boolean) {
    GlobalServices.logger.i("loadUrlInWebview $url")
    if (isMainFragment) {
      // Ends the NativeLoad marker, and the callback stores its duration in
      // internalBridgeJsInterface.nativeLoadTime.
      GlobalServices.markerScope.end(
        marker = GlobalMarker.NativeLoad,
        bundler = {
          setEventAttributes(
            buildEventAttr(GlobalServices.userManager)
          )
        },
        callback = { event -> internalBridgeJsInterface.nativeLoadTime = event.duration }
      )
    }

    // Suspend url loading until biometric authentication succeeds.
    if (CommunitiesBiometricsService.shouldBlockUrlLoading) {
      GlobalServices.logger.i("$url loading blocked on awaitBiometricSuccess")
      GlobalServices.biometricsV2StateManager.awaitBiometricSuccess()
      GlobalServices.logger.i("BiometricSuccess, proceed to load $url in webview")
    }
    if (isMainFragment) {
      // These markers start only after the biometric wait, so time spent on that wait is not
      // included. IfNotStarted keeps a marker that is already running from being restarted.
      GlobalServices.markerScope.start(GlobalMarker.CommunityLoad, startMode = StartMode.IfNotStarted)
      GlobalServices.markerScope.start(GlobalMarker.CommunityFullLoad, startMode = StartMode.IfNotStarted)
    }
    // Calls the base loadUrl only after the markers and the biometric gate above.
    super.loadUrl(url)
  }
}
