package com.obnerex.community.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.viewModels
import com.obnerex.community.R
import com.obnerex.community.activity.login.LoginErrorCollector
import com.obnerex.community.activity.login.LoginErrorManager
import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.activity.model.LoginViewModel
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.sendBroadcastWithPackage
import com.obnerex.community.biometricsv2.BiometricsV2DialogHandler
import com.obnerex.community.biometricsv2.BiometricsV2DialogHandlerProvider
import com.obnerex.community.biometricsv2.CommunitiesBiometricsService
import com.obnerex.community.javascript.JavascriptEvaluator
import com.obnerex.community.managers.CommunityFileChooserManager
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkBlock
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setAttributes
import com.obnerex.community.marker.setErrorReason
import com.obnerex.community.marker.setIsSuccess
import com.obnerex.community.msdk.activity.ViewModelLoginActivity
import com.obnerex.community.permissions.CameraPermission
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.service.ReducedUserAccount
import com.obnerex.community.service.setSidCookies
import com.obnerex.community.update.DialogData
import com.obnerex.community.biometricsv2.BiometricVerificationState
import com.obnerex.community.webview.CommunityAuthWebChromeClient
import com.obnerex.community.webview.OverrideLoginUrlLoadingManager
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.auth.OAuth2
import com.salesforce.androidsdk.rest.ClientManager
import com.salesforce.androidsdk.ui.OAuthWebviewHelper
import com.salesforce.nimbus.bridge.webview.bridge
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * A custom login activity. Used to set onError callback and customize the CommunityAuthWebViewClient.
 */
class CommunitiesLoginActivity :
    ViewModelLoginActivity(GlobalServices.application),
    CoroutineScope by MainScope(),
    MarkerScope<GlobalMarker> by GlobalServices.markerScope {

    companion object {
        /**
         * Intent extra: when true, the main activity is started if this activity is destroyed
         * before it has started the main activity itself.
         */
        const val RESTART_REQUIRED_IF_CANCELED = "com.obnerex.community.navigation.restartNecessary"
    }

    private val overrideLoginUrlLoadingManager by lazy { OverrideLoginUrlLoadingManager(this) }
    /**
     * Created during construction, so the error collector starts in the activity's main scope
     * before onCreate. The scope is cancelled in onDestroy, which ends the collection.
     */
    private val loginErrorManager = LoginErrorManager(CurrentCommunityUrlManager.currentCommunityUrl).also {
        launch {
            it.onError().collect(
                LoginErrorCollector(this@CommunitiesLoginActivity)
            )
        }
    }

    private var communityOAuthWebviewHelper: CommunityOAuthWebviewHelper? = null
    internal val customTabsManager by lazy {
        CustomTabsManager(
            this,
            GlobalServices.logger,
            GlobalServices.markerScope
        )
    }

    internal val viewModel: LoginViewModel by viewModels { loginViewModelFactory }

    private var hasMainActivityStarted = false

    /**
     * Service used to check for biometrics availability and show the setup dialog.
     */
    internal val communitiesBiometricsService: CommunitiesBiometricsService? by lazy {
        CommunitiesBiometricsService.getInstance(this)
    }

    /**
     * Handler for the biometrics setup dialog that is shown in the login webview
     */
    internal val biometricsV2DialogHandler: BiometricsV2DialogHandler by lazy {
        BiometricsV2DialogHandlerProvider.getInstance(this, communitiesBiometricsService)
    }

    @Deprecated("Deprecated in Java")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // bind the biometrics service as a plugin on the login webview bridge
        findViewById<WebView>(com.salesforce.androidsdk.R.id.sf__oauth_webview)?.bridge {
            communitiesBiometricsService?.let { bind(it) }
            GlobalServices.logger.i("Bind biometrics plugin successful")
        }

        // show or hide the action bar as the view model requests
        viewModel.shouldShowLoginBar.observe(this@CommunitiesLoginActivity) {
            if (it) {
                provideActionBar()?.show()
            } else {
                provideActionBar()?.hide()
            }
        }

        // During a cold start with no logged-in user, run the cold start login check.
        if (GlobalServices.markerScope.isStarted(GlobalMarker.AppColdStart) &&
            !GlobalServices.userManager.isLoggedIn.value
        ) {
            // The check runs only while the cold start marker is active and nobody is logged in
            // yet.
            launch { checkLoginStateOnColdStart() }
        }

        // if the user is enrolled in biometrics and the device owner check fails, show the failed dialog
        launch {
            // Enrolment is checked inside a coroutine, so the device owner check and any failed
            // dialog come after onCreate has returned.
            if (viewModel.isEnrolledInBiometricsV2()) {
                communitiesBiometricsService?.checkUserIsDeviceOwner(null) { passed, _ ->
                    if (!passed && communitiesBiometricsService?.shouldShowFailedDialog() == true) {
                        // reset failure count
                        communitiesBiometricsService?.resetFailedAttemptCount()
                        // prepare UI elements for failed prompt
                        val title = getString(com.obnerex.community.l10n.R.string.biometrics_v2_failed_auth_title)
                        val message = getString(com.obnerex.community.l10n.R.string.biometrics_v2_failed_auth_description)
                        val primaryButtonLabel = getString(com.obnerex.community.l10n.R.string.biometrics_v2_failed_auth_try_again)
                        val cancelButtonLabel = getString(com.obnerex.community.l10n.R.string.biometrics_v2_cancel)
                        // The passcode button appears only when fallback is enabled. When it is
                        // null, the dialog shows no passcode button.
                        val passcodeButtonLabel = if (communitiesBiometricsService?.useFallback() == true) {
                            getString(com.obnerex.community.l10n.R.string.biometrics_v2_failed_auth_use_passcode)
                        } else {
                            null
                        }

                        val dialogData = DialogData(
                            title,
                            message,
                            primaryButtonLabel,
                            cancelButtonLabel,
                            passcodeButtonLabel
                        )

                        // show the biometrics failed dialog
                        biometricsV2DialogHandler.showBiometricsFailedDialog(dialogData)
                    }
                }
            }
        }
    }

    override fun setContentView(layoutResID: Int) {
        // Applied before inflation so the layout is built with the community login theme; setTheme
        // is overridden as well, so the argument passed here does not matter.
        setTheme(R.style.CommunityLoginActivity)
        super.setContentView(layoutResID)
    }

    /**
     * Every theme request is replaced by CommunityLoginActivity, so a theme set by the base class
     * or the manifest never takes effect here.
     */
    override fun setTheme(resid: Int) {
        super.setTheme(R.style.CommunityLoginActivity)
    }

    override fun loadingLoginPage(loginUrl: String) {
        // reset the error state for the new page and mark the loading of this url
        loginErrorManager.onReset()
        GlobalServices.logger.i("The login page has started to load: $loginUrl")
        launch {
            mark(GlobalMarker.NativeLoginLoadingUrl) {
                setAttributes("url" to loginUrl)
            }
        }
        super.loadingLoginPage(loginUrl)
    }

    override fun finish(userAccount: UserAccount?) {
        if (userAccount == null) {
            GlobalServices.logger.e("OAuth failed because no user is logged in. The login activity will be finished.")
        } else {
            GlobalServices.logger.i("OAuth succeeded and a user is logged in: ${userAccount.userId}. The login activity will be finished.")
        }

        // Success and failure each set the authenticated marker exactly once. On a null account
        // the main activity is not started, so onDestroy may still restart it if the intent asks
        // for that.
        if (userAccount == null) {
            markError(GlobalMarker.NativeLoginAuthenticated, authenticatedErrorBlock())
        } else {
            mark(GlobalMarker.NativeLoginAuthenticated, authenticatedBlock(userAccount))
            // This blocks the main thread until the session cookies are set, the biometrics
            // state is LoggedIn and the user manager has published the new user. That way the
            // main activity started below sees all three already in place.
            runBlocking {
                userAccount.apply {
                    val reducedUserAccount = ReducedUserAccount(
                        authToken,
                        communityUrl,
                        instanceServer,
                        additionalOauthValues
                    )
                    setSidCookies(reducedUserAccount)
                }
                GlobalServices.biometricsV2StateManager.setState(BiometricVerificationState.LoggedIn)
                GlobalServices.userManager.refresh()
            }

            GlobalServices.startMainActivity(this, comingFromLoginActivity = true)
            // This flag stops onDestroy from starting the main activity a second time.
            hasMainActivityStarted = true
        }
        communitiesBiometricsService?.resetFailedAttemptCount()
        super.finish(userAccount)
    }

    /**
     * While biometrics v2 is enabled, every key press is consumed and none reaches the base class,
     * so back cannot dismiss the login screen. Otherwise back finishes the task and removes it
     * from recents.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (!ShowLoginActivityObserver.isBiometricsV2Enabled()) {
            // handle the back key differently to remove this activity from the recents menu
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    GlobalServices.logger.i("Backing out of the login activity. This will finish it and remove it from the app switcher.")
                    finishAndRemoveTask()
                    true
                }

                else -> super.onKeyDown(keyCode, event)
            }
        } else {
            true
        }

    override fun onDestroy() {
        // Cancels every coroutine launched from this activity, including the error collector and
        // the cold start check, before the activity is torn down.
        cancel()
        // If the MainActivity did not start and the RESTART_REQUIRED_IF_CANCELED extra is true, start it now.
        if (intent.getBooleanExtra(RESTART_REQUIRED_IF_CANCELED, false) && !hasMainActivityStarted) {
            GlobalServices.startMainActivity(this)
        }
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only this request code goes to the web chrome client's permission handling. All other
        // codes fall through to the base activity.
        if (requestCode == CommunityAuthWebChromeClient.PERMISSION_REQUEST_CODE) {
            communityOAuthWebviewHelper?.handlePermissionsResult(requestCode, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun getOAuthWebviewHelper(
        callback: OAuthWebviewHelper.OAuthWebviewHelperEvents,
        loginOptions: ClientManager.LoginOptions,
        webView: WebView,
        savedInstanceState: Bundle?
    ): OAuthWebviewHelper {
        val helper = CommunityOAuthWebviewHelper(callback, loginOptions, webView, savedInstanceState)
        // Cookie clearing is off by default in CommunityOAuthWebviewHelper and is turned on only
        // here, where the activity creates its helper.
        helper.allowClearCookies = true
        // The helper is kept so permission and activity results can be routed to its web chrome
        // client. It stays null until the base class asks for a helper, and results that arrive
        // before then are dropped.
        communityOAuthWebviewHelper = helper
        return helper
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only this request code carries a file-chooser result for the login webview. All other
        // codes go to the base activity.
        if (requestCode == CommunityFileChooserManager.FILE_CHOOSER_REQUEST_CODE) {
            communityOAuthWebviewHelper?.onImageFileSelected(resultCode, data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * A cold start that lands on the login activity ends its marker here, once the user is known
     * to be signed out, rather than when the main activity is shown after the login.
     */
    private suspend fun checkLoginStateOnColdStart() {
        GlobalServices.userManager.awaitUserReady()
        if (!GlobalServices.userManager.isLoggedIn.value) {
            end(GlobalMarker.AppColdStart, bundler = { it["loginRequired"] = true })
        }
    }

    private fun authenticatedBlock(userAccount: UserAccount): MarkBlock = {
        setIsSuccess(true)
        setAttributes("communityUrl" to userAccount.communityUrl.orEmpty())
    }

    private fun authenticatedErrorBlock(): MarkBlock = {
        setIsSuccess(false)
        setErrorReason("No user account after the OAuth flow")
    }

    /**
     * [OAuthWebviewHelper] that only clears cookies when allowed and uses the community
     * web chrome and web view clients.
     */
    inner class CommunityOAuthWebviewHelper(
        callback: OAuthWebviewHelper.OAuthWebviewHelperEvents,
        options: ClientManager.LoginOptions,
        webView: WebView,
        savedInstanceState: Bundle?
    ) : OAuthWebviewHelper(this@CommunitiesLoginActivity, callback, options, webView, savedInstanceState) {

        var allowClearCookies = false

        /**
         * When clearing is not allowed, existing cookies stay in place instead of being wiped by
         * the OAuth helper.
         */
        override fun clearCookies() {
            if (allowClearCookies) {
                super.clearCookies()
            }
        }

        private var communityAuthWebChromeClient: CommunityAuthWebChromeClient? = null

        override fun makeWebChromeClient(): WebChromeClient =
            CommunityAuthWebChromeClient(
                CommunityFileChooserManager(
                    this@CommunitiesLoginActivity,
                    getString(R.string.sanitized_app_name),
                    CameraPermission(null),
                    GlobalServices.prominentDisclosureManager
                )
            ).also { communityAuthWebChromeClient = it }

        override fun makeWebViewClient(): AuthWebViewClient = CommunityAuthWebViewClient()

        /**
         * Logs the completion of the OAuth flow and notifies all tabs.
         */
        override fun onAuthFlowComplete(tr: OAuth2.TokenEndpointResponse, nativeLogin: Boolean) {
            GlobalServices.logger.i("The OAuth flow is complete. The user has either pressed the \"accept\" button or returned from browser authentication.")
            super.onAuthFlowComplete(tr, nativeLogin)
            // The broadcast goes out only after the base class has finished handling the token
            // response.
            this@CommunitiesLoginActivity.sendBroadcastWithPackage("com.obnerex.community.navigation.alltabs")
        }

        fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
            communityAuthWebChromeClient?.handlePermissionsResult(requestCode, grantResults)
        }

        fun onImageFileSelected(resultCode: Int, intent: Intent?) {
            communityAuthWebChromeClient?.onImageFileSelected(resultCode, intent)
        }

        private inner class CommunityAuthWebViewClient : AuthWebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val urlString = request.url.toString()
                // An empty URL gets no error tracking and no override check; the base client
                // handles it directly.
                return if (urlString.isEmpty()) {
                    super.shouldOverrideUrlLoading(view, request)
                } else {
                    // Every non-empty URL is reported to the error manager, even when its loading
                    // is overridden below.
                    loginErrorManager.onLoadUrl(urlString)
                    if (overrideLoginUrlLoadingManager.shouldOverrideUrlLoading(urlString)) {
                        true
                    } else {
                        super.shouldOverrideUrlLoading(view, request)
                    }
                }
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                loginErrorManager.onLoadUrl(url)
                // This older callback follows the same rules as the request-based version above,
                // but it has no empty URL check.
                return if (overrideLoginUrlLoadingManager.shouldOverrideUrlLoading(url)) true else super.shouldOverrideUrlLoading(view, url)
            }

            /**
             * when biometrics v2 is enabled, injects the nimbus javascript source as the page starts
             * loading to allow plugins to be used in the login webview
             */
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // The script is injected on every page start, so each newly loaded page in the
                // login webview gets the bridge.
                super.onPageStarted(view, url, favicon)
                view?.let {
                    if (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
                        injectNimbusScript(it)
                    }
                }
            }

            /**
             * reads in and evaluates the javascript source from the packaged nimbus javascript file
             */
            private fun injectNimbusScript(view: WebView) {
                val source = JavascriptEvaluator.getJavascriptAsString(view, File("nimbus.js"))

                view.evaluateJavascript(source) {
                    // A null or empty evaluation result is only logged. The login continues
                    // without plugins.
                    if (it.isNullOrEmpty()) {
                        GlobalServices.logger.e("Error reading nimbus script, nimbus plugins will not work on login view: $it")
                    } else {
                        GlobalServices.logger.i("Successfully read nimbus source")
                    }
                }
            }
        }
    }
}
