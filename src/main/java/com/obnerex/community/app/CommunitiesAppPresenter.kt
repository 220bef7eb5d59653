/*
 * Process startup wiring for the community app: onCreate starts crash reporting and Firebase, then
 * binds services in two phases with the runtime facade loaded between them. It then blocks until
 * the user session is ready before initializing CommunitySecurity, and launches background tasks
 * and timing markers. onUpgrade handles the first event from the upgrade manager. On a real
 * version increase it reloads the facade without cache, rebinds services and either logs out or
 * re-registers push for a logged-in user. previousCommunityUrl is captured during onCreate and
 * later compared with the current community URL to decide on logout.
 */
package com.obnerex.community.app

import android.app.Application
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.ProcessLifecycleOwner
import com.bugsnag.android.Bugsnag
import com.google.firebase.FirebaseApp
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.ailtn.logForever
import com.obnerex.community.bugsnag.BugSnagConfiguration
import com.obnerex.community.datastore.globalData
import com.obnerex.community.facade.FacadeRepository
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.FeatureFlagsService
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import com.obnerex.community.lifecyclecallback.CommunityActivityLifeCycleCallback
import com.obnerex.community.marker.CommunityLogoutReason
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.model.User
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.sdk.CommunityDevInfoActivity
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.security.CommunitySecurity
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.sharedcookie.SharedCookieActivity
import com.obnerex.community.uri.getDomain
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.auth.OAuth2
import com.salesforce.androidsdk.push.PushMessaging
import com.salesforce.mysalesforce.facade.runtime.readRuntimeFacade
import java.net.URI
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach

// Make connection to Activities, Services, httpclient, etc
class CommunitiesAppPresenter(private val application: Application) {
  /**
   * Assigned only in onCreate; cleanAndBindFacade reads it, so using it before onCreate throws
   * UninitializedPropertyAccessException.
   */
  lateinit var facadeRepository: FacadeRepository

  /**
   * Holds the URL of the active site read at startup, or null when no site is active, in which
   * case isCommunityUrlDomainChanged returns false.
   */
  @VisibleForTesting
  var previousCommunityUrl: URI? = null

  fun onCreate() {
    // Bugsnag is started before any other step, so failures in the rest of onCreate can be
    // reported.
    Bugsnag.start(application, BugSnagConfiguration().getConfiguration(application))
    // Start of the cold-start measurement; e.g. a start at 1000 ms and a read at 1350 ms give an
    // appColdStartTime of 350.
    val onCreateStart = System.currentTimeMillis()

    FirebaseApp.initializeApp(application)

    GlobalServices.bind(application)

    // First phase of service binding
    AppServices.bindFeatureFlags(application, FeatureFlagsService.featureFlagScopes)
    AppServices.bindAndroid(application, ProcessLifecycleOwner.get())
    facadeRepository = FacadeRepository(application.getFacadeDataStore())
    // Reads the active site blocking, before the upgrade path can reload the facade, so the
    // pre-upgrade URL is available for comparison.
    initPreviouslyRunningCommunityUrl()
    // Blocks the calling thread until the facade (cache allowed) is read and bound;
    // bindAppServices runs only after that.
    runBlocking {
      AppServices.bindFacade(
        facadeRepository.getRuntimeFacade(
          useCache = true,
        ) { application.readRuntimeFacade() },
      )
    }

    // And the rest of services
    AppServices.bindAppServices()

    // CommunitySecurity is initialized and given the session only after awaitUserReady returns, so
    // it starts with the current user.
    runBlocking {
      GlobalServices.userManager.startSessionUpdates()
      GlobalServices.userManager.awaitUserReady()
      CommunitySecurity.init(
        GlobalServices.application,
        GlobalServices.userManager,
        GlobalServices.okHttpRestService,
        CommunityDevInfoActivity::class.java,
        SharedCookieActivity::class.java,
      )
      CommunitySecurity.setSession(GlobalServices.userManager.user)
    }

    GlobalServices.globalLaunch(sessionCookiesTask())
    GlobalServices.globalLaunch(salesforcePushTask())

    val appColdStartTime = System.currentTimeMillis() - onCreateStart
    GlobalServices.markerScope.mark(GlobalMarker.ProcessCreated)

    GlobalServices.markerScope.start(
      GlobalMarker.AppColdStart, appColdStartTime, callback = appColdStartCallback,
    )
    GlobalServices.markerScope.start(GlobalMarker.NativeLoad, appColdStartTime)

    GlobalServices.drawerManager.install()
    // Each session update reapplies device attributes only when a user is present, but always
    // passes the user, possibly null, to CommunitySecurity.
    GlobalServices.globalCollect(
      GlobalServices.userManager.getSessionUpdates().onEach {
        GlobalServices.logger.i("Setting device attributes")
        it?.user?.let {
          InternalBridgeJsInterface.setDeviceAttributes(it)
        }
        CommunitySecurity.setSession(it?.user)
      },
    )
    GlobalServices.upgradeManager.logForever()

    // Register global lifecycle listener
    application.registerActivityLifecycleCallbacks(
      CommunityActivityLifeCycleCallback.instance,
    )

    // onUpgrade suspends until upgradeSharedFlow emits, and handles only that first pair.
    GlobalServices.globalLaunch {
      onUpgrade()
    }

    GlobalServices.globalLaunch {
      GlobalServices.upgradeManager.upgrade()
    }

    // The marketing push task starts only when the facade lists at least one marketing cloud push.
    if (GlobalServices.facade.marketingCloudPushes.isNotEmpty()) {
      BackgroundScope.launch(block = marketingPushTask())
    }

    GlobalServices.networkConnectivity.logForever()

    if (GlobalServices.facade.buildTypeX is BuildTypeX.Playground) {
      BackgroundScope.launch(block = playgroundTask())
    }

    // This initializes the CurrentCommunityUrlManager singleton
    CurrentCommunityUrlManager.currentCommunityUrl.value

    GlobalServices.loginServerManager.bind(
      lazyLogger = GlobalServices.lazyLogger,
    )
  }

  private suspend fun onUpgrade() {
    // Only the first (fromVersion, toVersion) pair is taken; later emissions are ignored here.
    val (fromVersion, toVersion) = GlobalServices.upgradeManager.upgradeSharedFlow.first()

    when {
      // E.g. (0, 95): the user is logged out and no facade reload happens.
      fromVersion == 0 -> {
        GlobalServices.logger.w("This app is upgrading from before 9.1 to $toVersion. The user will be logged out.")
        GlobalServices.userManager.logout(
          reason = CommunityLogoutReason(OAuth2.LogoutReason.USER_LOGOUT),
        )
        return
      }
      // E.g. (95, 95) or (96, 95) return here; (94, 95) goes on to the reload below.
      fromVersion >= toVersion -> {
        // Same version or a downgrade: nothing to do
        return
      }
    }

    // App is being upgraded: reload the facade and recover the user's state
    runBlocking { cleanAndBindFacade() }
    // Runs after the facade and services are rebound, so logout and push use the new bindings.
    handleUserAccountAtAppUpgrade(GlobalServices.userManager)
    GlobalServices.globalLaunch {
      // Resets the biometrics enrollment dialog count to 0, so counting restarts after each
      // upgrade.
      application.globalData.updateData { data ->
        data.toBuilder().setBiometricsV2EnrollmentDialogShowCount(0).build()
      }
    }
  }

  /**
   * Deletes the stored facade, reads it again with useCache false, then rebinds the app services
   * against that fresh facade.
   */
  private suspend fun cleanAndBindFacade() {
    GlobalServices.logger.i("App was upgraded, reading facade file ")
    facadeRepository.cleanFacade()
    AppServices.bindFacade(
      facadeRepository.getRuntimeFacade(
        useCache = false,
      ) { application.readRuntimeFacade() },
    )
    AppServices.bindAppServices()
  }

  /**
   * Acts only for a logged-in user. A domain change logs out; otherwise push is re-registered. Any
   * Throwable, including one from logout, is caught and only logged.
   */
  suspend fun handleUserAccountAtAppUpgrade(userManager: CommunityUserManager) {
    if (userManager.user !is User.LoggedIn) return
    try {
      if (isCommunityUrlDomainChanged()) {
        userManager.logout(
          reason = CommunityLogoutReason(OAuth2.LogoutReason.USER_LOGOUT),
        )
        return
      }
      onUpgradeReRegisterPush(userManager.user)
    } catch (registrationException: Throwable) {
      GlobalServices.logger.e("Firebase registration failed on upgrade")
    }
  }

  /**
   * Compares hosts by substring. Old example.com with new shop.example.com counts as unchanged;
   * new other.org counts as changed.
   */
  suspend fun isCommunityUrlDomainChanged(): Boolean {
    return previousCommunityUrl?.let {
      val newHost = CurrentCommunityUrlManager.getCurrentCommunityURL().getDomain().toString()
      val oldHost = it.getDomain().toString()
      // contains() treats a move to a subdomain of the previous domain as unchanged
      !newHost.contains(oldHost)
    } ?: false
  }

  /**
   * If several sites are active, the last one in the list wins. An invalid url makes URI throw
   * URISyntaxException out of runBlocking.
   */
  fun initPreviouslyRunningCommunityUrl() {
    runBlocking {
      val sites = AppServices.sites.allSites().first()
      sites.forEach { if (it.isActive) previousCommunityUrl = URI(it.url) }
    }
  }

  // re-register push tokens
  fun onUpgradeReRegisterPush(user: User): Boolean {
    // Returns true only when the flag is off, the user is logged in and unregister, clear and
    // register all complete without throwing. When the flag is on, only a marker is recorded.
    return when (LibraryFeatureFlagsService.featureFlags.getValue(FeatureFlagName.PR_ON_UPGRADE)) {
      false -> {
        // flag off - re-register
        if (user is User.LoggedIn) {
          try {
            GlobalServices.markerScope.mark(GlobalMarker.PushRegisteredOnUpgrade)
            // Unregister and clearRegistrationInfo run before register, so the account gets a
            // fresh registration.
            val account = UserAccount(user.bundle)
            PushMessaging.unregister(application, account, true)
            PushMessaging.clearRegistrationInfo(application, account)
            // register
            PushMessaging.register(application, account)
            true
          } catch (registrationException: Throwable) {
            // register failed - do nothing
            GlobalServices.logger.e("Firebase registration failed on upgrade")
            false
          }
        } else {
          false
        }
      }
      else -> {
        // flag on - skip re-registration
        GlobalServices.markerScope.mark(GlobalMarker.PushNotRegisteredOnUpgrade)
        false
      }
    }
  }
}
