/*
 * Defines one factory per application-wide service, each reading its collaborators (application,
 * facade, userManager, database, logger and other services) from GlobalServices itself. Several
 * services share inputs. The managed URL source feeds both the URL management repository and the
 * managed URL manager, and the manager in turn feeds the match location manager. The global
 * database hands separate query objects to the URI and navigation memories. The mobile auth
 * redirect is a DedupeJob that either renews a signed-in session or sends a guest to sign-in.
 */
package com.obnerex.community.app

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.obnerex.community.activity.UrlTestManager
import com.obnerex.community.activity.login.LoginBarManager
import com.obnerex.community.ailtn.AndroidTime
import com.obnerex.community.ailtn.CommunityEventStoreManager
import com.obnerex.community.ailtn.NetworkConnectivity
import com.obnerex.community.data.GlobalDatabase
import com.obnerex.community.datastore.globalData
import com.obnerex.community.deeplink.DeepLinkManagerImpl
import com.obnerex.community.drawer.DrawerManager
import com.obnerex.community.enhanceddomain.EnhancedDomainManager
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.faultcheck.NavigationMemory
import com.obnerex.community.faultcheck.UriMemoryManager
import com.obnerex.community.feedback.AppCenterLogUploader
import com.obnerex.community.feedback.CommunityLocalLogConsumer
import com.obnerex.community.feedback.FeedbackManager
import com.obnerex.community.marker.CommunitiesMarkerScope
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerManager
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.SessionRefreshCause
import com.obnerex.community.model.User
import com.obnerex.community.navigation.FrontDoorManager
import com.obnerex.community.network.ConnectedAppSettings
import com.obnerex.community.playground.UrlManagementRepository
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManagerImpl
import com.obnerex.community.push.NotificationStatusUpdater
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.sdk.AuthConfigUpdater
import com.obnerex.community.sdk.CommunityLoginServerManager
import com.obnerex.community.sdk.DevActionManager
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.DedupeJob
import com.obnerex.community.service.OkHttpRestService
import com.obnerex.community.service.SecretsManager
import com.obnerex.community.uri.ManagedUrlManagerImpl
import com.obnerex.community.uri.MatchLocationManagerImpl
import com.obnerex.community.uri.MutableManagedUrlSourceImpl
import com.obnerex.community.uri.SlashSValidator
import com.obnerex.community.webview.WebkitManager

// The services GlobalServices creates on first use, each from the others it needs.

internal fun GlobalServices.createGlobalScope(): AppScope = AppScope

/**
 * Points at the same folder FolderLogger writes its daily log files to, so the consumer sees what
 * the logger stored.
 */
internal fun GlobalServices.createLocalLogConsumer() = CommunityLocalLogConsumer(FolderLogger.logFolder(application))

/**
 * Takes the App Center URL from the facade configuration, the local log consumer above and the
 * REST service's OkHttp client.
 */
internal fun GlobalServices.createAppCenterLogUploader() =
    AppCenterLogUploader(application, facade.appCenter.url, localLogConsumer, okHttpRestService.client)

internal fun GlobalServices.createAndroidTime() = AndroidTime()

internal fun GlobalServices.createDrawerManager() = DrawerManager(application)

internal fun GlobalServices.createConnectedAppSettings() = ConnectedAppSettings()

/**
 * Receives lazyUserManager, not userManager, together with the AppServices object.
 */
internal fun GlobalServices.createOkHttpRestService() = OkHttpRestService(lazyUserManager, AppServices)

internal fun GlobalServices.createLoginServerManager() = CommunityLoginServerManager(application)

internal fun GlobalServices.createDevActionManager() = DevActionManager(application)

/**
 * Shares the App Center uploader, the user manager and the global marker scope with the other
 * services built here.
 */
internal fun GlobalServices.createFeedbackManager() =
    FeedbackManager(application, appCenterLogUploader, userManager, markerScope)

/**
 * Markers are stored through the current user's analytics manager, looked up at each event.
 */
internal fun GlobalServices.createMarkerScope(): MarkerScope<GlobalMarker> = CommunitiesMarkerScope(
    markerManager = MarkerManager { userManager.retrieveAnalyticsManager() },
    sessionManager = lazy { sessionManager },
    logger = lazyLogger,
    androidTime = AndroidTime(),
)

internal fun GlobalServices.createNetworkConnectivity() = NetworkConnectivity(application)

/**
 * Reads the user through the same user manager the marker scope and the mobile auth redirect use.
 */
internal fun GlobalServices.createCommunityEventStoreManager() = CommunityEventStoreManager(logger, userManager)

internal fun GlobalServices.createUrlManagementRepository() = UrlManagementRepository(managedUrlSource)

/**
 * Each memory gets its own query object from the one global database.
 */
internal fun GlobalServices.createUriMemoryManager() = UriMemoryManager(database.networkCheckQueries)

internal fun GlobalServices.createNetworkCacheManager() = NavigationMemory(database.nativeNavigationCacheQueries)

internal fun GlobalServices.createAccessFaultManager() = AccessFaultManager()

/**
 * getLongVersionCode returns a Long, narrowed here to the Int that UpgradeManager takes, and flag
 * 0 asks getPackageInfo for no extra fields. The value is the one UpgradeManager records and
 * compares with the version stored in global data.
 */
internal fun GlobalServices.createUpgradeManager() = UpgradeManager(
    application.globalData,
    PackageInfoCompat.getLongVersionCode(application.packageManager.getPackageInfo(application.packageName, 0)).toInt(),
)

/**
 * The managed URL manager and the URL management repository are built on the same managed URL
 * source.
 */
internal fun GlobalServices.createManagedUrlManager() = ManagedUrlManagerImpl(managedUrlSource)

/**
 * The source starts from the URL management rules of the facade configuration.
 */
internal fun GlobalServices.createManagedUrlSource() = MutableManagedUrlSourceImpl(facade.urlManagement)

internal fun GlobalServices.createMatchLocationManager() = MatchLocationManagerImpl(managedUrlManager)

/**
 * Deep link patterns come from the facade, and matches are reported through the global marker
 * scope.
 */
internal fun GlobalServices.createDeepLinkManager() = DeepLinkManagerImpl(facade.deepLinkPatterns, markerScope)

internal fun GlobalServices.createNotificationStatusUpdater() = NotificationStatusUpdater(application)

internal fun GlobalServices.createEnhancedDomainManager() = EnhancedDomainManager()

/**
 * AndroidSqliteDriver opens this named file in the app's database directory and creates it from
 * GlobalDatabase.Schema when it does not exist.
 */
internal fun GlobalServices.createDatabase(): GlobalDatabase =
    GlobalDatabase(AndroidSqliteDriver(GlobalDatabase.Schema, application, "com.obnerex.community.data.globaldata.db"))

/**
 * Shares the validator that createSlashSValidator builds.
 */
internal fun GlobalServices.createUrlTestManager() = UrlTestManager(slashSValidator)

internal fun GlobalServices.createLoginBarManager() = LoginBarManager()

internal fun GlobalServices.createSlashSValidator() = SlashSValidator()

/**
 * The site sends a signed-in user here when its session must be renewed: the cookies are set again
 * and the tabs reload. A guest is asked to sign in instead.
 */
internal fun GlobalServices.createMobileAuthRedirect() = DedupeJob { context: Context? ->
    if (userManager.user is User.LoggedIn) {
        // The user is read at each run of the job, so a sign-out between requests takes the guest
        // branch.
        logger.i("Mobile auth redirect: refreshing the session")
        // The job's result for a signed-in user is whatever cookieSetAndBroadcast returns.
        cookieSetAndBroadcast(context)
    } else {
        logger.i("Mobile auth redirect: the guest is asked to sign in")
        // With a null context no sign-in can be started, but the job still finishes with false.
        context?.let { userManager.login(it) }
        // false is the guest result, since no session was refreshed.
        false
    }
}

internal fun GlobalServices.createSecretsManager() = SecretsManager()

/** The same updater the web views read, so a fetched configuration reaches them. */
internal fun GlobalServices.createAuthConfigUpdater(): AuthConfigUpdater = AppServices.authConfigUpdater

/**
 * The front door manager works from the same user manager as the rest of these services.
 */
internal fun GlobalServices.createFrontDoorManager() = FrontDoorManager(userManager)

internal fun GlobalServices.createWebKitManager() = WebkitManager()

internal fun GlobalServices.createProminentDisclosureManager() = ProminentDisclosureManagerImpl(application)
