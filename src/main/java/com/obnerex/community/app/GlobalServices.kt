/*
 * A process-wide registry of the app's services, built on demand: bind() stores the Application,
 * and then each service is created the first time it is read, through a Kotlin lazy delegate or
 * factory. Many initializers read other services, so the first read of one service can build a
 * chain of its dependencies. Several services are exposed both as a Lazy holder and as a delegated
 * property over that same holder. The holders are passed into CommunitySDKManager.createInstance,
 * so the SDK manager gets its collaborators without building them. Anything that touches
 * application must run after bind(), and the logger needs CommunitySDKManager.instance to exist
 * first.
 */
package com.obnerex.community.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.UrlTestManager
import com.obnerex.community.activity.login.LoginBarManager
import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.ailtn.AndroidTime
import com.obnerex.community.ailtn.CommunityEventStoreManager
import com.obnerex.community.ailtn.NetworkConnectivity
import com.obnerex.community.ailtn.SessionManagerImpl
import com.obnerex.community.biometrics.Biometrics
import com.obnerex.community.biometricsv2.BiometricsV2StateManager
import com.obnerex.community.data.GlobalDatabase
import com.obnerex.community.data.Logger
import com.obnerex.community.deeplink.DeepLinkManagerImpl
import com.obnerex.community.downloads.CommunityNativeDownloadManager
import com.obnerex.community.downloads.DownloadRequestProcessorImpl
import com.obnerex.community.downloads.EnhancedCommunityNativeDownloadManager
import com.obnerex.community.downloads.NativeDownloadManager
import com.obnerex.community.drawer.DrawerManager
import com.obnerex.community.enhanceddomain.EnhancedDomainManager
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.faultcheck.NavigationMemory
import com.obnerex.community.faultcheck.UriMemoryManager
import com.obnerex.community.feedback.AppCenterLogUploader
import com.obnerex.community.feedback.CommunityLocalLogConsumer
import com.obnerex.community.feedback.FeedbackManager
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.SessionRefreshCause
import com.obnerex.community.marketingcloud.MarketingCloudManager
import com.obnerex.community.marketingcloud.MarketingCloudManagerImpl
import com.obnerex.community.marketingcloud.firebase.FirebaseDelegateImpl
import com.obnerex.community.marketingcloud.intent.MarketingCloudNotificationCustomizationOptions
import com.obnerex.community.marketingcloud.profileid.MarketingCloudProfileIdProvider
import com.obnerex.community.navigation.FrontDoorManager
import com.obnerex.community.network.ConnectedAppSettings
import com.obnerex.community.playground.UrlManagementRepository
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManagerImpl
import com.obnerex.community.push.NotificationStatusUpdater
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.sdk.AuthConfigUpdater
import com.obnerex.community.sdk.CommunityLoginServerManager
import com.obnerex.community.sdk.CommunitySDKManager
import com.obnerex.community.sdk.DevActionManager
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.service.DedupeJob
import com.obnerex.community.service.OkHttpRestService
import com.obnerex.community.service.SecretsManager
import com.obnerex.community.service.SessionManager
import com.obnerex.community.sso.CommunityIdpManager
import com.obnerex.community.uri.ManagedUrlManagerImpl
import com.obnerex.community.uri.MatchLocationManagerImpl
import com.obnerex.community.uri.MutableManagedUrlSourceImpl
import com.obnerex.community.uri.SlashSValidator
import com.obnerex.community.webview.WebkitManager
import com.salesforce.obnerex.facade.api.FacadeCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * The object keeps the Application, and services built from it, for the life of the process, so
 * this annotation silences lint's warning about Context held in a static field.
 */
@SuppressLint("StaticFieldLeak")
object GlobalServices {

    /**
     * Only bind() can write this. Reading it before bind() throws
     * UninitializedPropertyAccessException, and so does forcing any lazy below whose initializer
     * uses application.
     */
    lateinit var application: Application
        private set

    /**
     * This must run before any member that reads application is first accessed. Calling it again
     * replaces the reference, but services already built keep the Application they were created
     * with.
     */
    fun bind(application: Application) {
        GlobalServices.application = application
    }

    /**
     * The scope is created on first use of either globalScope or globalLaunch.
     */
    val globalScope: AppScope by lazy { createGlobalScope() }
    /**
     * The block runs in globalScope. The returned Job lets the caller cancel or join it.
     */
    fun globalLaunch(block: suspend CoroutineScope.() -> Unit): Job {
        return globalScope.launch(block = block)
    }
    /**
     * The terminal collect() throws each value away, so only the flow's own side effects matter.
     * Collection runs in BackgroundScope until the flow completes or that scope is cancelled. No
     * Job is returned, so a caller cannot cancel one collection on its own.
     */
    fun <T> globalCollect(flow: Flow<T>) {
        BackgroundScope.launch {
            flow.collect()
        }
    }

    /**
     * Both log components are internal and built only when first read.
     */
    internal val localLogConsumer: CommunityLocalLogConsumer by lazy { createLocalLogConsumer() }
    internal val appCenterLogUploader: AppCenterLogUploader by lazy { createAppCenterLogUploader() }

    //----------------------------------------------------------------------------------

    const val PUBLISH_ANALYTICS_WORKER_NAME = "SalesforceAnalyticsPublishingPeriodicWork"

    //----------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------
    @SuppressLint("UnsafeExperimentalUsageError")
    fun sdkManager(): CommunitySDKManager {
        // createInstance runs on every call to sdkManager(), not only the first. Collaborators go
        // in as Lazy holders, so they are built only when first read rather than during this call.
        // Several of those holders, such as lazyUserManager, themselves call sdkManager(). The
        // application is passed in two argument positions.
        CommunitySDKManager.createInstance(
            application,
            MAIN_ACTIVITY_CLASS,
            CommunitiesLoginActivity::class.java,
            application,
            lazyDevActionManager,
            facade,
            lazyUserManager,
            lazyOkhttpRest,
            lazyDrawerManager,
            lazyLogger,
            lazyLoginServerManager
        )
        // This reads the instance that createInstance just populated. lazyLogger reads the same
        // static instance.
        return CommunitySDKManager.instance
    }

    //----------------------------------------------------------------------------------
    private val androidTime: AndroidTime by lazy { createAndroidTime() }
    /**
     * This returns androidTime.timeIntervalSince1970() unchanged, with no unit conversion here.
     */
    fun getNowInMs(): Long {
        return androidTime.timeIntervalSince1970()
    }
    //----------------------------------------------------------------------------------
    internal val lazyDrawerManager: Lazy<DrawerManager> = lazy { createDrawerManager() }

    /**
     * This delegates to the same Lazy handed to the SDK manager, so both paths share one
     * DrawerManager, built by whichever is read first.
     */
    val drawerManager: DrawerManager by lazyDrawerManager

    val connectedAppSettings: ConnectedAppSettings by lazy { createConnectedAppSettings() }

    /**
     * This is a plain getter with no caching. Each access reads AppServices.facade again.
     */
    val facade: FacadeCompat
        get() = AppServices.facade

    //----------------------------------------------------------------------------------
    internal val lazyOkhttpRest: Lazy<OkHttpRestService> = lazy { createOkHttpRestService() }

    /**
     * This shares the Lazy passed to createInstance, so there is a single OkHttpRestService
     * instance.
     */
    val okHttpRestService: OkHttpRestService by lazyOkhttpRest

    //----------------------------------------------------------------------------------
    val lazyUserManager: Lazy<CommunityUserManager> = lazy {
        // Arguments are evaluated left to right. sdkManager() runs before logger is read, so
        // CommunitySDKManager.instance exists when lazyLogger builds its logger. Reading
        // userManager first therefore also builds the SDK manager, the logger and the marker
        // scope.
        CommunityUserManager(sdkManager(), logger, markerScope)
    }

    /**
     * This is the same instance the SDK manager reaches through lazyUserManager.
     */
    val userManager: CommunityUserManager by lazyUserManager

    //----------------------------------------------------------------------------------
    val lazyLogger: Lazy<Logger> = lazy { FolderLogger(application, CommunitySDKManager.instance) }

    /**
     * The logger is built with CommunitySDKManager.instance, so it must not be forced before
     * sdkManager() has created the instance.
     */
    val logger: Logger by lazyLogger

    //----------------------------------------------------------------------------------
    private val lazyLoginServerManager: Lazy<CommunityLoginServerManager> = lazy { createLoginServerManager() }

    /**
     * The holder is private and goes only to createInstance. This property is the public way to
     * reach the same instance.
     */
    val loginServerManager: CommunityLoginServerManager by lazyLoginServerManager

    //----------------------------------------------------------------------------------
    val lazyDevActionManager: Lazy<DevActionManager> = lazy { createDevActionManager() }

    //----------------------------------------------------------------------------------
    val marketingCloudManager: MarketingCloudManager by lazy {
        // Forcing this builds or reads userManager, the SDK manager (for deviceId),
        // okHttpRestService, markerScope, deepLinkManager and prominentDisclosureManager, in
        // argument order. It also calls sdkManager() again, which repeats createInstance.
        MarketingCloudManagerImpl(
            application,
            facade.marketingCloudPushes,
            MarketingCloudProfileIdProvider(
                userManager, sdkManager().deviceId, okHttpRestService, markerScope,
                LibraryFeatureFlagsService.featureFlags
            ),
            FirebaseDelegateImpl(markerScope, userManager, BackgroundScope),
            MarketingCloudNotificationCustomizationOptions(R.drawable.ic_push_notification),
            deepLinkManager,
            prominentDisclosureManager,
            BackgroundScope,
            markerScope
        )
    }

    //----------------------------------------------------------------------------------
    val feedbackManager: FeedbackManager by lazy { createFeedbackManager() }

    //----------------------------------------------------------------------------------
    private val lazyMarkerScope: Lazy<MarkerScope<GlobalMarker>> = lazy { createMarkerScope() }
    /**
     * The public property and the private holder resolve to one MarkerScope, and almost every
     * other service receives it.
     */
    val markerScope: MarkerScope<GlobalMarker> by lazyMarkerScope
    //----------------------------------------------------------------------------------
    val biometrics: Biometrics? by lazy {
        // The flag is checked once, on first access, and the result is cached. Toggling biometrics
        // V2 afterwards does not change this value. When V2 is enabled the value is null, so
        // callers must handle null.
        if (!ShowLoginActivityObserver.isBiometricsV2Enabled()) {
            Biometrics(application, sdkManager(), userManager, logger, markerScope)
        } else {
            null
        }
    }
    //----------------------------------------------------------------------------------
    val testableNetworkConnectivity: Testable<NetworkConnectivity> = testable { createNetworkConnectivity() }
    /**
     * This reads through testableNetworkConnectivity, the same public holder, so both names give
     * the same NetworkConnectivity.
     */
    val networkConnectivity: NetworkConnectivity by testableNetworkConnectivity
    //----------------------------------------------------------------------------------
    val communityEventStoreManager: CommunityEventStoreManager by lazy { createCommunityEventStoreManager() }
    //----------------------------------------------------------------------------------
    val sessionManager: SessionManager by lazy { SessionManagerImpl() }
    //----------------------------------------------------------------------------------
    val urlManagementRepository: UrlManagementRepository by lazy { createUrlManagementRepository() }
    //----------------------------------------------------------------------------------
    val uriMemoryManager: UriMemoryManager by lazy { createUriMemoryManager() }
    //----------------------------------------------------------------------------------
    val networkCacheManager: NavigationMemory by lazy { createNetworkCacheManager() }
    //----------------------------------------------------------------------------------
    val accessFaultManager: AccessFaultManager by lazy { createAccessFaultManager() }
    //----------------------------------------------------------------------------------
    val upgradeManager: UpgradeManager by lazy { createUpgradeManager() }
    //----------------------------------------------------------------------------------
    val managedUrlManager: ManagedUrlManagerImpl by lazy { createManagedUrlManager() }
    //----------------------------------------------------------------------------------
    val managedUrlSource: MutableManagedUrlSourceImpl by lazy { createManagedUrlSource() }
    //----------------------------------------------------------------------------------
    val matchLocationManager: MatchLocationManagerImpl by lazy { createMatchLocationManager() }
    //----------------------------------------------------------------------------------
    val deepLinkManager: DeepLinkManagerImpl by lazy { createDeepLinkManager() }
    //----------------------------------------------------------------------------------
    val notificationStatusUpdater: NotificationStatusUpdater by lazy { createNotificationStatusUpdater() }
    //----------------------------------------------------------------------------------
    val enhancedDomainManager: EnhancedDomainManager by lazy { createEnhancedDomainManager() }
    //----------------------------------------------------------------------------------
    val database: GlobalDatabase by lazy { createDatabase() }
    //----------------------------------------------------------------------------------
    val idpManager: CommunityIdpManager by lazy { CommunityIdpManager(facade.multiAppSsoServiceProviders, application, markerScope, sdkManager().idpManager) }

    //----------------------------------------------------------------------------------
    val urlTestManager: UrlTestManager by lazy { createUrlTestManager() }
    //----------------------------------------------------------------------------------
    val loginBarManager: LoginBarManager by lazy { createLoginBarManager() }
    //----------------------------------------------------------------------------------
    val slashSValidator: SlashSValidator by lazy { createSlashSValidator() }
    //----------------------------------------------------------------------------------
    // Refreshes the community cookies, then asks all tabs to reload
    val cookieSetAndBroadcast: DedupeJob<Boolean, Context?> by lazy {
        // The block receives the caller's Context, which may be null. It always produces true once
        // setCookies returns, so the result does not say whether a reload was broadcast.
        DedupeJob { context: Context? ->
            logger.i("Cookie refreshing")
            // Cookies are set before the broadcast, so tabs that reload on receiving it already
            // see the refreshed cookies. If setCookies throws, no broadcast is sent.
            userManager.setCookies(SessionRefreshCause.OAuthBridgeInterface)
            logger.i("Preparing reload request")

            // With a null context the cookies are still refreshed, but the reload broadcast is
            // skipped.
            context?.let {
                logger.i("Sending reload request")
                // The Intent carries only an action string, with no extras or component, so
                // receivers match it by action alone.
                it.sendBroadcast(Intent("com.obnerex.community.navigation.alltabs"))
            }

            true
        }
    }
    //----------------------------------------------------------------------------------
    val mobileAuthRedirect: DedupeJob<Boolean, Context?> by lazy { createMobileAuthRedirect() }
    //----------------------------------------------------------------------------------
    val secretsManager: SecretsManager by lazy { createSecretsManager() }
    //----------------------------------------------------------------------------------
    val authConfigUpdater: AuthConfigUpdater by lazy { createAuthConfigUpdater() }
    //----------------------------------------------------------------------------------
    internal val baseDownloadManager: CommunityNativeDownloadManager by lazy {
        // userManager.authKey and isLoggedIn are read once, when this lazy is first forced, and
        // handed to the constructor as they stand at that moment. The download request processor
        // shares this object's okHttpRestService and markerScope.
        CommunityNativeDownloadManager(
            application = application,
            sessionId = userManager.authKey,
            isLoggedIn = userManager.isLoggedIn,
            markerScope = markerScope,
            downloadRequestProcessor = DownloadRequestProcessorImpl(
                application = application,
                okHttpRestService = okHttpRestService,
                sites = AppServices.sites,
                markerScope = markerScope
            )
        )
    }

    /**
     * The ENHANCED_DOWNLOADS flag is read once, on first access. Either way the result is, or
     * wraps, the single baseDownloadManager, so both names lead to the same underlying manager.
     */
    val nativeDownloadManager: NativeDownloadManager by lazy {
        if (AppServices.featureFlags.getValue(FeatureFlagName.ENHANCED_DOWNLOADS)) {
            EnhancedCommunityNativeDownloadManager(baseDownloadManager)
        } else {
            baseDownloadManager
        }
    }

    //----------------------------------------------------------------------------------
    val frontDoorManager: FrontDoorManager by lazy { createFrontDoorManager() }

    //----------------------------------------------------------------------------------
    val webKitManager: WebkitManager by lazy { createWebKitManager() }

    //----------------------------------------------------------------------------------
    val prominentDisclosureManager: ProminentDisclosureManagerImpl by lazy { createProminentDisclosureManager() }

    //----------------------------------------------------------------------------------
    val biometricsV2StateManager: BiometricsV2StateManager by lazy { BiometricsV2StateManager() }

    //----------------------------------------------------------------------------------
    internal fun startMainActivity(activity: Activity, refreshIfNeeded: Boolean = false, deeplinkIntent: Intent? = null, comingFromLoginActivity: Boolean = false) = with(activity) {
        // Inside with(activity), this is the activity, so it serves as the Context for the
        // explicit Intent and for startActivity.
        GlobalServices.logger.i("Launching the main screen for the application")
        // With no deep link, the Intent simply targets the main activity. With a deep link, the
        // Intent copy keeps its action, data and extras and is retargeted to the main activity
        // class inside this application.
        val mainIntent: Intent = if (deeplinkIntent == null) {
            Intent(this, MAIN_ACTIVITY_CLASS)
        } else {
            Intent(deeplinkIntent).setClassName(application, MAIN_ACTIVITY_CLASS.name)
        }

        // Setting the package confines the Intent to this app, including when it was copied from a
        // deep link.
        mainIntent.setPackage(GlobalServices.application.packageName)
        // If the main activity is already in the task, CLEAR_TOP finishes the activities above it.
        // SINGLE_TOP then delivers this Intent to the existing instance through onNewIntent
        // instead of creating a new one.
        mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        // The reset extra is added only when requested. COMING_FROM_LOGIN_ACTIVITY is always
        // written, so the receiver sees an explicit false rather than a missing key.
        if (refreshIfNeeded) {
            mainIntent.putExtra("com.salesforce.ACTION_RESET_WEBVIEW_IF_NEEDED", true)
        }
        mainIntent.putExtra("COMING_FROM_LOGIN_ACTIVITY", comingFromLoginActivity)

        // The launch comes from an Activity context, so the new screen joins the caller's task
        // without needing FLAG_ACTIVITY_NEW_TASK.
        startActivity(mainIntent)
    }
}
