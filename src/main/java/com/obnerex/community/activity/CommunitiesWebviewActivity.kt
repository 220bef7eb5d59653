/*
 * Hosts the community web content as the app's main screen: it builds the layout, shows the
 * splash, and hands fragment creation, back presses, resumes and new intents to
 * NativeNavigationManager once an active site URL is known. Lazily built helpers share this
 * activity as their context, and the lazy appVersionUpdateManager deferred only starts when first
 * awaited, after the first navigation fragment's bridge is bootstrapped. The user-switch and
 * logout receivers live from onCreate to onDestroy, while the notification-refresh and reset
 * receivers live from onStart to onStop. Coroutines launched with the bare launch run in a
 * MainScope that onDestroy cancels. Permissions are registered with the permission manager at
 * startup and on each new intent, and their results are routed back through it.
 */
package com.obnerex.community.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bugsnag.android.Bugsnag
import com.mobilecommunities.facade.extensions.isPlayground
import com.obnerex.community.CommunitiesWebviewPermissionManager
import com.obnerex.community.R
import com.obnerex.community.activity.model.DownloadViewModel
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.activity.model.MainViewModel
import com.obnerex.community.activity.model.PermissionUiAction
import com.obnerex.community.ailtn.AiltnSendLogsHandler
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometrics.Biometrics
import com.obnerex.community.bridge.JavaScriptAPI
import com.obnerex.community.compat.IntentCompat
import com.obnerex.community.databinding.MainScreenBinding
import com.obnerex.community.featureflags.GaterFlagsHandlerImpl
import com.obnerex.community.managers.CommunityFileChooserManager
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marketingcloud.MarketingCloudManager
import com.obnerex.community.model.User
import com.obnerex.community.navigation.NativeNavigationManager
import com.obnerex.community.navigation.NavigationContainer
import com.obnerex.community.navigation.NavigationPosition
import com.obnerex.community.navigation.override.UrlOverrideSelector
import com.obnerex.community.navigation.override.UrlOverrideV1
import com.obnerex.community.navigation.override.UrlOverrideV2
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.permissions.AfterLoginPermissionRequests
import com.obnerex.community.permissions.AudioVideoCapturePermission
import com.obnerex.community.permissions.BiometricsPermission
import com.obnerex.community.permissions.CameraPermission
import com.obnerex.community.permissions.NoOpPermission
import com.obnerex.community.permissions.Permission
import com.obnerex.community.permissions.PostNotificationsPermission
import com.obnerex.community.permissions.RequestablePermission
import com.obnerex.community.permissions.getBackgroundLocationPermissionIfPresentInFacade
import com.obnerex.community.permissions.getCalendarPermissionIfPresentInFacade
import com.obnerex.community.permissions.getContactsPermissionIfPresentInFacade
import com.obnerex.community.permissions.getUnifiedLocationPermissionIfPresentInFacade
import com.obnerex.community.prominentdisclosures.DisclosuresSupportedActivity
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManager
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.security.CommunitySecurity
import com.obnerex.community.service.AppServices
import com.obnerex.community.sharedcookie.startSharedCookieActivity
import com.obnerex.community.splash.Timing
import com.obnerex.community.update.VersionUpdateManager
import com.obnerex.community.uri.Location2
import com.obnerex.community.utils.AppUtils
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.util.AuthConfigUtil
import com.salesforce.obnerex.facade.api.MarketingCloudPushCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.net.URI
import kotlin.coroutines.CoroutineContext

/**
 * Implements CoroutineScope through mainScope, so every bare launch here runs on the main
 * dispatcher and stops when onDestroy calls cancel(); marker calls such as start, end, isStarted
 * and mark are delegated to GlobalServices.markerScope.
 */
class CommunitiesWebviewActivity :
    AppCompatActivity(),
    CoroutineScope,
    MarkerScope<GlobalMarker> by GlobalServices.markerScope,
    DisclosuresSupportedActivity {

    /**
     * The user-switch receiver sets this to false; onResume finishes the activity instead of
     * resuming when it is true.
     */
    private var shouldFinishOnResume: Boolean = false

    private val mainScope: CoroutineScope = MainScope()
    override val coroutineContext: CoroutineContext get() = mainScope.coroutineContext

    private val customTabsManager by lazy {
        CustomTabsManager(this, GlobalServices.logger, GlobalServices.markerScope)
    }

    internal val ailtnSendLogsHandler by lazy {
        AiltnSendLogsHandler(GlobalServices.logger, this, GlobalServices.communityEventStoreManager)
    }

    /**
     * Lazy because UrlOverrideV2 takes viewModel, which can only be resolved once the activity is
     * attached to its application.
     */
    internal val urlOverrideSelector by lazy {
        UrlOverrideSelector(UrlOverrideV1(), UrlOverrideV2(viewModel))
    }

    /**
     * The handler gets only a WeakReference to the activity, so holding the handler does not keep
     * a destroyed activity reachable.
     */
    internal val gaterFlagsHandler by lazy {
        GaterFlagsHandlerImpl(
            JavaScriptAPI.GaterFlagsAPI.Params(
                "Android",
                "130010000",
                "12.1.1",
                "APP_ID_PLACEHOLDER",
            ),
            GlobalServices.logger,
            WeakReference(this),
            GlobalServices.markerScope,
        )
    }

    /**
     * Declared lazy but forced during construction, when the init block adds it as a lifecycle
     * observer.
     */
    private val recreateAfterBackgroundObserver: RecreateAfterBackgroundObserver by lazy {
        RecreateAfterBackgroundObserver()
    }

    internal val nativeNavigationManager: NativeNavigationManager by lazy {
        NativeNavigationManager(
            GlobalServices.userManager,
            GlobalServices.markerScope,
            urlOverrideSelector = urlOverrideSelector,
        )
    }

    /**
     * The same manager object, exposed through the NavigationPosition type;
     * initializeAppVersionUpdateManager waits on its first() result.
     */
    val navigationPosition: NavigationPosition get() = nativeNavigationManager

    internal val permissionManager by lazy { CommunitiesWebviewPermissionManager(nativeNavigationManager) }

    /**
     * CoroutineStart.LAZY means nothing runs until the first await, and every later await shares
     * that one result. mainScope must already be set above this line, because async reads
     * coroutineContext while the activity is being constructed; cancel() in onDestroy cancels it
     * too.
     */
    internal val appVersionUpdateManager: Deferred<VersionUpdateManager> = async(start = CoroutineStart.LAZY) { initializeAppVersionUpdateManager() }

    val fileChooserManager: CommunityFileChooserManager by lazy {
        object : CommunityFileChooserManager(
            this@CommunitiesWebviewActivity,
            getString(R.string.sanitized_app_name),
            cameraPermission,
            GlobalServices.prominentDisclosureManager,
        ) {}
    }

    val viewModel: MainViewModel by viewModels { MainViewModel.Factory }
    private val downloadViewModel: DownloadViewModel by viewModels()
    private val cameraPermission by lazy { CameraPermission(nativeNavigationManager) }
    /**
     * Android 13 (TIRAMISU) added the runtime notification permission, so older versions get a
     * NoOpPermission with nothing to request.
     */
    private val postNotificationsPermission: RequestablePermission by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PostNotificationsPermission(viewModel)
        } else {
            NoOpPermission()
        }
    }

    /**
     * Both location permissions read viewModel.isMarketingCloudLocationEnabled once, at first
     * access, and keep that choice for the activity's lifetime.
     */
    private val backgroundPermission: Permission by lazy { getBackgroundLocationPermissionIfPresentInFacade(viewModel.isMarketingCloudLocationEnabled) }
    internal val unifiedLocationPermission: Permission by lazy { getUnifiedLocationPermissionIfPresentInFacade(viewModel.isMarketingCloudLocationEnabled) }
    /**
     * Groups the notification, unified location and background location permissions that are
     * requested after login.
     */
    internal val afterLoginPermissions by lazy { AfterLoginPermissionRequests(postNotificationsPermission, unifiedLocationPermission, backgroundPermission) }

    /**
     * Runs the after-login requests in this activity's scope, so they stop if the activity is
     * destroyed first.
     */
    internal fun requestPostNotifications() {
        launch {
            afterLoginPermissions.requestLoginPermissions(this@CommunitiesWebviewActivity)
        }
    }

    internal fun requestGuestNotifications() {
        // From Android 13 on, notification permission must be requested at runtime. Earlier
        // versions take the guest path, which checks the existing grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            postNotificationsPermission.requestPermission(this)
        } else {
            enablePostNotificationForGuest(
                isPermissionGranted = AppUtils.isPostNotificationPermissionGranted(this),
                GlobalServices.facade.marketingCloudPushes,
                GlobalServices.marketingCloudManager,
                GlobalServices.prominentDisclosureManager,
            )
        }
    }

    /**
     * Acts only for a guest user when at least one push configuration does not delay registration
     * until a contact key is set. Example: a guest, one push with
     * delayRegistrationUntilContactKeyIsSet false, permission not granted gives the prominent
     * disclosure for notifications; the same case with the permission granted enables push
     * directly. A logged-in user, or pushes that all delay registration, leads to no action.
     */
    internal fun enablePostNotificationForGuest(
        isPermissionGranted: Boolean,
        marketingCloudPushes: List<MarketingCloudPushCompat>,
        marketingCloudManager: MarketingCloudManager,
        prominentDisclosureManager: ProminentDisclosureManager,
    ) {
        if (GlobalServices.userManager.user is User.Guest &&
            marketingCloudPushes.any {
                !it.delayRegistrationUntilContactKeyIsSet
            }
        ) {
            when {
                !isPermissionGranted -> {
                    prominentDisclosureManager.showDisclosureFor(postNotificationsPermission)
                }
                else -> {
                    marketingCloudManager.enablePush()
                }
            }
        }
    }
    /**
     * Suspends until the first navigation fragment's internal bridge is bootstrapped, then lets
     * the view model build the update manager from the result.
     */
    private suspend fun initializeAppVersionUpdateManager(): VersionUpdateManager {
        return viewModel.getAppVersionUpdateManager(
            navigationPosition.first()
                .engine
                .internalBridgeJsInterface
                .awaitBootstrapped(),
        )
    }

    /**
     * Because it is added in init, it sees this activity's own ON_CREATE; every ON_RESUME asks
     * whether an update in progress should be resumed.
     */
    private val appUpdateLifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_CREATE -> checkForAppUpdate()
            Lifecycle.Event.ON_RESUME -> checkForAppUpdateResumption()
            else -> {}
        }
    }

    private fun checkForAppUpdate() {
        viewModel.checkForAppUpdate()
    }

    /**
     * Awaiting here starts the lazy deferred on the first resume if nothing else has started it.
     */
    private fun checkForAppUpdateResumption() {
        launch {
            viewModel.checkForAppUpdateResumption(appVersionUpdateManager.await())
        }
    }

    /**
     * Setting activity, viewModel and lifecycleOwner lets the layout's binding expressions reach
     * both objects and observe LiveData with this activity's lifecycle. First forced by
     * setContentView in onCreate, after the theme is set.
     */
    internal val binding: MainScreenBinding by lazy {
        MainScreenBinding.inflate(layoutInflater)
            .apply {
                activity = this@CommunitiesWebviewActivity
                viewModel = this@CommunitiesWebviewActivity.viewModel
                lifecycleOwner = this@CommunitiesWebviewActivity
            }
    }
    /**
     * Resolves the NavigationContainer fragment hosted in the webViewCollection view; lazy, so it
     * is only looked up after the layout exists.
     */
    val fragmentContainer: NavigationContainer by lazy { binding.webViewCollection.getFragment<NavigationContainer>() }
    private val notificationRefreshReceiver = NotificationRefreshReceiver()
    /**
     * Clears the finish flag before recreating; the recreate override first lets the navigation
     * manager handle the user switch.
     */
    private val onUserSwitchedCallback = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            shouldFinishOnResume = false
            launch { recreate() }
        }
    }
    private val onLogoutCompleteCallback = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The guest's screen is rebuilt as after a user switch, without the previous user's navigation.
            launch {
                // Refreshes the user manager before recreating, so the new instance reads the
                // updated user.
                GlobalServices.userManager.refresh()
                recreate()
            }
        }
    }
    /**
     * Restarts the activity with its current intent through finishAndRecreate.
     */
    private val resetWebViewCallback = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            launch { finishAndRecreate() }
        }
    }

    /**
     * Observers are added during construction, before any lifecycle event, so all four receive
     * ON_CREATE and every later event in the order they were added.
     */
    init {
        lifecycle.apply {
            addObserver(
                BackgroundForegroundObserver(
                    GlobalServices.markerScope,
                ),
            )
            addObserver(recreateAfterBackgroundObserver)
            addObserver(customTabsManager)
            addObserver(appUpdateLifecycleObserver)
        }
    }

    /**
     * Null until the view model's authConfig LiveData has a value.
     */
    val authConfig: AuthConfigUtil.MyDomainAuthConfig?
        get() = viewModel.authConfig.value

    /**
     * Always false, so isSplashEnabled is true, splashTiming is SPLASH_TIMING, the intent extras
     * are never read, and onCreate takes the Bugsnag branch when a site is active.
     */
    internal val isIntegrationTest: Boolean get() = false

    private val isSplashEnabled: Boolean
        get() {
            return if (isIntegrationTest) {
                intent.getBooleanExtra(EXTRA_SPLASH_ENABLED, false)
            } else {
                true
            }
        }

    private val splashTiming: Timing
        get() {
            return if (isIntegrationTest) {
                // A missing or unreadable timing extra falls back to SPLASH_TIMING.
                IntentCompat.from(intent).getParcelableExtra(EXTRA_SPLASH_TIMING, Timing::class.java) ?: SPLASH_TIMING
            } else {
                SPLASH_TIMING
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before setContentView, whose binding access first inflates the layout, so the views
        // are inflated with this theme.
        setTheme(R.style.Theme_CommunityMainActivity)

        setContentView(binding.root)
        disableMSDKDevPostNotifications()

        if (isSplashEnabled) {
            startSplash(
                timing = splashTiming,
            )
        }

        // Biometrics is optional in GlobalServices; when it is null, no session listener is
        // attached.
        GlobalServices.biometrics?.listenForSessionUpdates(this@CommunitiesWebviewActivity)

        nativeNavigationManager.onCreate(this)

        // Reads the active site once; when one is already present, the first fragment is created
        // right away from URI.create of its URL.
        lifecycleScope.launch {
            val site = AppServices.sites.active.value

            if (site == null) {
                // No active site yet: wait for one before creating the first fragment
                this@CommunitiesWebviewActivity.launch {
                    val activeSite = AppServices.sites.active.filterNotNull().first()
                    nativeNavigationManager.initFragment(this@CommunitiesWebviewActivity, URI.create(activeSite.url))
                }
            } else if (!isIntegrationTest) {
                // Tags the Bugsnag user with the app id, the app name and the site URL.
                Bugsnag.setUser(
                    AppServices.facade.appId,
                    AppServices.facade.appName,
                    site.url,
                )

                nativeNavigationManager.initFragment(this@CommunitiesWebviewActivity, URI.create(site.url))
            }
        }

        if (!isSplashEnabled) {
            // With no splash, the experience is marked as dismissed right away so nothing waits
            // for a splash to end.
            viewModel.experience.value = Experience.SplashDismissed
        }

        if (isIntegrationTest) {
            GlobalServices.logger.i("This is an integration test. The start URL is: ${getUnauthenticatedStartPage()}")
        }

        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent by this app; they stay
        // registered until onDestroy.
        ContextCompat.registerReceiver(
            this,
            onUserSwitchedCallback,
            IntentFilter("com.salesforce.USERSWITCHED"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        ContextCompat.registerReceiver(
            this,
            onLogoutCompleteCallback,
            IntentFilter("com.salesforce.LOGOUT_COMPLETE"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        // Starts the warm-start marker only when no cold-start marker is running; onResume ends
        // it.
        if (!isStarted(GlobalMarker.AppColdStart)) {
            start(GlobalMarker.AppWarmStart) {}
        }

        // Runs on BackgroundScope so registering permissions does not block onCreate.
        BackgroundScope.launch {
            startupPermissionsManager()
        }

        launch {
            observeFabButtonClick()

            // When the first value of ready is false, the user is refreshed and this coroutine
            // waits for readiness, so the playground marker and the gater-flag fetch below both
            // run with a ready user.
            if (GlobalServices.userManager.ready.first().not()) {
                GlobalServices.userManager.refresh()
                GlobalServices.userManager.awaitUserReady()
            }

            if (AppServices.facade.isPlayground()) {
                AppServices.sites.active.first()?.let { site ->
                    val user = GlobalServices.userManager.user
                    // Wraps the user's bundle in a UserAccount only to read its orgId for the
                    // marker.
                    val account = UserAccount(user.bundle)
                    mark(GlobalMarker.IsCommunitySelected, {
                        it.attributes(
                            JSONObject()
                                .put("siteUrl", site.url)
                                .put("orgId", account.orgId)
                                .put("isGuest", user is User.Guest),
                        )
                    })
                }
            }

            BackgroundScope.launch {
                gaterFlagsHandler.fetchGaterFlags()
            }
        }

        launch {
            // Each toast shows only when getContentIfNotHandled yields true for the emitted event.
            downloadViewModel.shouldPromptForLogin.observe(this@CommunitiesWebviewActivity) {
                if (it.getContentIfNotHandled() == true) {
                    Toast.makeText(this@CommunitiesWebviewActivity, R.string.download_login_required, Toast.LENGTH_LONG).show()
                }
            }
            downloadViewModel.hasDownloadStarted.observe(this@CommunitiesWebviewActivity) {
                if (it.getContentIfNotHandled() == true) {
                    Toast.makeText(this@CommunitiesWebviewActivity, R.string.download_started, Toast.LENGTH_SHORT).show()
                }
            }
            // Calls onResumed each time the activity reaches RESUMED and cancels that block when
            // it leaves; this coroutine stays suspended here until the activity is destroyed.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                downloadViewModel.onResumed(this@CommunitiesWebviewActivity)
            }
        }

        // Every emission awaits the shared update manager, starting the lazy deferred if needed.
        viewModel.checkForUpdate.observe(this) {
            launch {
                appVersionUpdateManager.await().checkForUpdate(this@CommunitiesWebviewActivity)
            }
        }

        viewModel.needsToResumeOngoingUpdate.observe(this) {
            if (it) {
                launch { appVersionUpdateManager.await().resumeOngoingUpdate(this@CommunitiesWebviewActivity) }
            }
        }

        // Only RequestPermission is handled; the other actions are ignored here.
        viewModel.postNotificationsUiAction.observe(this) {
            when (it) {
                PermissionUiAction.RequestPermission -> launch { requestPostNotifications() }
                else -> {}
            }
        }
    }

    // Keeps the page on screen, which onRestoreInstanceState opens again for a deep link.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Skipped until the navigation manager is ready; runBlocking holds the main thread until
        // current() returns, and nothing is saved when there is no fragment or its URL is null.
        if (nativeNavigationManager.isReady) {
            runBlocking { nativeNavigationManager.current() }?.engine?.url?.let { outState.putString(KEY_LAST_URL, it) }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        val lastUrl = savedInstanceState.getString(KEY_LAST_URL)

        // Only when a URL was saved and the launching intent still parses as a deep link: the
        // intent is rewritten to ACTION_VIEW on the saved URL. Example: a saved URL with a
        // deep-link intent makes the intent's data that saved URL, while a launch without a saved
        // URL keeps its original intent.
        if (lastUrl != null && GlobalServices.deepLinkManager.parse(intent) != null) {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(lastUrl)
        }

        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onDestroy() {
        // Cancels mainScope first, which also cancels any pending appVersionUpdateManager work,
        // before the navigation manager tears down.
        cancel()
        nativeNavigationManager.onDestroy(this)
        unregisterReceiver(onUserSwitchedCallback)
        unregisterReceiver(onLogoutCompleteCallback)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        end(GlobalMarker.AppWarmStart)

        if (shouldFinishOnResume) {
            GlobalServices.logger.i("A flag has been set to finish the main activity while it was resuming. Finishing the main activity.")
            finish()
            return
        }

        // A new observer is added on every resume and removes itself after its first value, so
        // each resume reacts to one preload result; the navigation manager resumes only when the
        // preload check succeeded.
        viewModel.isPreloadCheckSuccessful().observe(
            this,
            object : Observer<Boolean> {
                override fun onChanged(isPreloadSuccessful: Boolean) {
                    if (isPreloadSuccessful) {
                        nativeNavigationManager.onResume(this@CommunitiesWebviewActivity)
                    }

                    runOnUiThread {
                        viewModel.isPreloadCheckSuccessful().removeObserver(this)
                    }
                }
            },
        )

        val restClient = GlobalServices.userManager.restClient
        // The callback marks SessionRevoked with the reason only when a non-null reason is
        // reported.
        CommunitySecurity.validateSecurity(
            restClient.okHttpClientBuilder,
            restClient.clientInfo?.loginUrl.toString(),
        ) { reason ->
            reason?.let {
                mark(GlobalMarker.SessionRevoked, {
                    it.attributes(JSONObject().put("reason", reason))
                })
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Covers returning from the background, where a prior onResume has already ended the
        // warm-start marker.
        if (!isStarted(GlobalMarker.AppWarmStart) && !isStarted(GlobalMarker.AppColdStart)) {
            start(GlobalMarker.AppWarmStart) {}
        }

        // Registered here and removed in onStop, so bell refreshes and reset requests are only
        // received while the activity is started.
        ContextCompat.registerReceiver(
            this,
            notificationRefreshReceiver,
            IntentFilter("com.salesforce.REFRESH_NOTIFICATION_BELL"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        ContextCompat.registerReceiver(
            this,
            resetWebViewCallback,
            IntentFilter("com.salesforce.ACTION_RESET_WEBVIEW_IF_NEEDED"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        nativeNavigationManager.onStart(this)
    }

    override fun onStop() {
        super.onStop()

        unregisterReceiver(notificationRefreshReceiver)
        unregisterReceiver(resetWebViewCallback)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads, such as finishAndRecreate and
        // onRestoreInstanceState, see this newest intent.
        setIntent(intent)

        // An intent carrying the reset extra restarts the activity and skips the permission,
        // navigation and deep-link handling below.
        if (intent.getBooleanExtra("com.salesforce.ACTION_RESET_WEBVIEW_IF_NEEDED", false)) {
            finishAndRecreate()
            return
        }

        startupPermissionsManager()
        nativeNavigationManager.onNewIntent(intent)
        launch { GlobalServices.deepLinkManager.handle(this@CommunitiesWebviewActivity, intent) }
    }

    /**
     * runBlocking holds the main thread until the navigation manager has handled the switch,
     * before the platform destroys and rebuilds the activity.
     */
    override fun recreate() {
        runBlocking { nativeNavigationManager.onUserSwitched(this@CommunitiesWebviewActivity) }
        super.recreate()
    }

    /**
     * With no ready manager or no current fragment, the default back behavior runs; otherwise web
     * history is walked back, and at its start the task moves to the background instead of
     * finishing the activity.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!nativeNavigationManager.isReady) { return super.onBackPressed() }
        launch {
            val fragment = nativeNavigationManager.current()
                ?: return@launch super.onBackPressed()
            if (fragment.engine.canGoBack()) {
                fragment.engine.goBack()
            } else {
                moveTaskToBack(true)
            }
        }
    }

    /**
     * Blocks the calling thread until the active site's first value is read; null when no site is
     * active.
     */
    fun getUnauthenticatedStartPage(): String? = runBlocking { AppServices.sites.active.first()?.url }

    private fun observeFabButtonClick() {
        viewModel.fabButtonClick.observe(this@CommunitiesWebviewActivity) {
            if (it.getContentIfNotHandled() == true) {
                GlobalServices.globalLaunch { ailtnSendLogsHandler.sendLogs() }
            }
        }
    }

    /**
     * Calendar and contacts permissions come from helpers whose names say they depend on the
     * facade configuration.
     */
    private fun startupPermissionsManager() {
        permissionManager.addPermissions(
            BiometricsPermission(),
            AudioVideoCapturePermission(),
            cameraPermission,
            postNotificationsPermission,
            unifiedLocationPermission,
            backgroundPermission,
            getCalendarPermissionIfPresentInFacade(),
            getContactsPermissionIfPresentInFacade(),
        )
    }

    internal suspend fun reloadCommunity() {
        GlobalServices.logger.i("Reloading the community")
        // Loads the home page in the first navigation fragment.
        nativeNavigationManager.first().loadUrl(LoadUrlMode.Home)
    }

    /**
     * The three managed browser locations open through customTabsManager on the main scope;
     * shared-cookie locations start a separate activity instead.
     */
    fun show(externalBrowser: Location2.Managed.ExternalBrowser) {
        launch { customTabsManager.show(externalBrowser) }
    }

    fun show(external: Location2.Managed.External) {
        launch { customTabsManager.show(external) }
    }

    fun show(inAppBrowser: Location2.Managed.InAppBrowser) {
        launch { customTabsManager.show(inAppBrowser) }
    }

    fun show(sharedCookie: Location2.Managed.SharedCookie) {
        startSharedCookieActivity(sharedCookie)
    }

    /**
     * Writes true to the developer-support key in the MSDK preference file; any failure is only
     * logged, so onCreate continues.
     */
    private fun disableMSDKDevPostNotifications() {
        runCatching {
            getSharedPreferences(
                MSDK_DEVELOPER_SUPPORT,
                MODE_PRIVATE,
            )
                .edit()
                .putBoolean(
                    MSDK_DEVELOPER_SUPPORT_PERMISSION_REQUEST,
                    true,
                )
                .apply()
        }.onFailure {
            GlobalServices.logger.i("Failed to disable MSDK preference")
        }
    }

    /**
     * Dispatches inside a coroutine and returns without any handling, the default included, when
     * there is no current fragment. Device-credential results go to the container's biometrics,
     * file-chooser results to the current fragment's file chooser manager, request code 50400
     * enables geofence push, and update results go to the update manager once it is available.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        launch {
            val fragment = nativeNavigationManager.current() ?: return@launch
            when (requestCode) {
                Biometrics.DEVICE_CREDENTIALS_REQUEST_CODE -> fragmentContainer.biometrics.handleDeviceCredentialsRequest(resultCode)
                CommunityFileChooserManager.FILE_CHOOSER_REQUEST_CODE -> fragment.engine.webChromeClient.fileChooserManager.onImageFileSelected(resultCode, data)
                50400 -> {
                        GlobalServices.marketingCloudManager.enableGeofencePush()
                }
                VersionUpdateManager.UPDATE_REQUEST_CODE -> appVersionUpdateManager.await().onActivityResult(this@CommunitiesWebviewActivity, resultCode)
                else -> super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Every permission result goes to the permission manager, which owns the registered
     * permissions.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /**
     * Finishes this instance and starts a new one from the current intent, so the reset begins
     * again from a fresh activity.
     */
    fun finishAndRecreate() {
        finish()
        startActivity(intent)
    }

    inner class NotificationRefreshReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Refreshes notifications on BackgroundScope, off the main thread.
            BackgroundScope.launch { nativeNavigationManager.refreshNotifications() }
        }
    }

    companion object {
        /**
         * Inside the companion, this is the companion object, so the key is the companion's
         * qualified name, CommunitiesWebviewActivity.Companion under this package, followed by
         * ".KEY_LAST_URL".
         */
        private val KEY_LAST_URL = "${this::class.qualifiedName}.KEY_LAST_URL"

        @Deprecated("This constant is unused. The active site will now be set to the mock webserver URL during tests.")
        internal const val EXTRA_INTEGRATION_TEST_URL = "extraIntegrationTestUrl"
        internal const val EXTRA_IS_INTEGRATION_TEST = "isIntegrationTest"
        internal const val EXTRA_SPLASH_ENABLED = "splashEnabled"
        internal const val EXTRA_SPLASH_TIMING = "splashScreenTimeoutMs"

        /**
         * Preference file and key written by disableMSDKDevPostNotifications.
         */
        const val MSDK_DEVELOPER_SUPPORT =
            "SFDC_SHARED_PREFERENCES_NAME_DEVELOPER_SUPPORT"
        const val MSDK_DEVELOPER_SUPPORT_PERMISSION_REQUEST =
            "SFDC_SHARED_PREFERENCES_KEY_DEVELOPER_SUPPORT_POST_NOTIFICATIONS_PERMISSION_REQUESTED"
    }
}
