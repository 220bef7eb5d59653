/*
 * Tracks the current community user session and publishes it as a `UserSessionInfo` state flow
 * that the `user`, `authState`, `authKey`, `restClient` and analytics accessors all read from.
 * `refreshUserSessionInfo` reads the SDK's current account and picks a matching rest client,
 * falling back to the unauthenticated one. It emits a new session only when the client or its
 * client info changed, then marks the manager ready. `getSessionUpdates` starts a background loop
 * that repeats that refresh until a collector's flow completes. `setCookies` alternates between a
 * token refresh that rewrites session cookies and a one-shot frontdoor fallback, while login and
 * logout delegate to the SDK manager and clear cookies through `clearCookiesManager`.
 */
package com.obnerex.community.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometricsv2.BiometricsV2Repository
import com.obnerex.community.data.Logger
import com.obnerex.community.datastore.globalData
import com.obnerex.community.marker.CommunityLogoutReason
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.SessionRefreshCause
import com.obnerex.community.marker.StartMode
import com.obnerex.community.model.AuthState
import com.obnerex.community.model.User
import com.obnerex.community.proto.GlobalData
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.scopes.InstrumentationScope
import com.obnerex.community.security.CommunitySecurity
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.rest.ClientManager
import com.salesforce.androidsdk.rest.RestClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/**
 * Implements `UserManager` over the SDK manager; by default the cookie manager shares this class's
 * logger and marker scope.
 */
class CommunityUserManager(
    private val sdkManager: SalesforceSDKManager,
    private val logger: Logger,
    private val markerScope: MarkerScope<GlobalMarker>,
    val clearCookiesManager: ClearCookiesManager = ClearCookiesManagerImpl(logger, markerScope),
) : UserManager {
    /**
     * Guest analytics manager: emitted on logout, returned for guests and used as the fallback
     * when a per-account manager cannot be built.
     */
    private val unauthenticatedAnalytics = SalesforceAnalyticsManager.getUnauthenticatedInstance()
    /**
     * The same instance is returned on every guest read of `jsonCredentials`.
     */
    private val emptyJson = JSONObject("{}")

    /**
     * False until the first refresh finishes or a non-null session is observed through
     * `getSessionUpdates`; `awaitUserReady` suspends on it, and while false the no-change shortcut
     * in the refresh is disabled.
     */
    override val ready: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Null until something is published; written by `refreshUserSessionInfo`,
     * `setUserToLoggedOut`, `updateRestClientAndUser` and the `restClient` getter.
     */
    private val sessionUpdates = MutableStateFlow<UserSessionInfo?>(null)

    // This represents the current logged-in user's analytics manager.
    @Deprecated("This method is intended for limited internal usage; do not use it to access an analytics manager!")
    val analyticsManager: MutableStateFlow<SalesforceAnalyticsManager?> = MutableStateFlow(null)

    /**
     * Holds the coroutine running `refreshSessionLoop` so `stopSessionUpdates` can cancel it.
     */
    private var refreshJob: Job? = null
    /**
     * Guards against a second loop and is cleared to let the running loop exit.
     */
    private var started: Boolean = false

    // Authentication Flows
    override val isLoggedIn: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Skips null sessions and clients without a token; the lazy share starts on the first
     * subscriber, and a replay of 1 hands late subscribers the latest token.
     */
    override val authKey: SharedFlow<String> = sessionUpdates.filterNotNull().mapNotNull { it.restClient?.authToken }
        .shareIn(BackgroundScope, SharingStarted.Lazily, replay = 1)

    // Session Cookies
    private var shouldRetryWithFrontdoor = false

    /**
     * Used by `updateRestClientAndUser` to refresh the token before the client is re-read.
     */
    private val tokenRefreshService = TokenRefreshServiceImpl(sdkManager)
    private val biometricsV2Repository = BiometricsV2Repository(
        GlobalServices.application.globalData
    )

    /**
     * Falls back to `User.Guest` while nothing has been published.
     */
    override val user: User
        get() = sessionUpdates.value?.user ?: User.Guest

    /**
     * Logging out takes precedence, even while the published user is still `LoggedIn`.
     */
    override val authState: AuthState get() = when {
        sdkManager.isLoggingOut -> AuthState.LoggingOut
        user is User.Guest -> AuthState.NotLoggedIn
        else -> AuthState.IsLoggedIn
    }

    /**
     * Runs the refresh on the background scope's context whatever the caller's context is.
     */
    override suspend fun refresh() {
        withContext(BackgroundScope.coroutineContext) { refreshUserSessionInfo() }
    }

    internal suspend fun refreshUserSessionInfo() {
        markerScope.start(GlobalMarker.UserAndClientRefresh)
        // If reading the SDK's current user throws, the published logged-in user's bundle stands
        // in; a guest stays null.
        var account: UserAccount? = withContext(BackgroundScope.coroutineContext) {
            try {
                sdkManager.userAccountManager.currentUser
            } catch (t: Throwable) {
                if (user is User.Guest) {
                    null
                } else {
                    UserAccount(user.bundle)
                }
            }
        }
        // Captured before `account` may be set to null below; it is an empty Bundle when there is
        // no account.
        val userBundle = account?.toBundle() ?: Bundle()
        val previousSession = sessionUpdates.value
        // Rebuilds the published logged-in user as an account so it can be compared with the SDK's
        // account; it is null for a guest or when there is no session.
        val previousUser = previousSession?.user.let {
            if (it is User.LoggedIn) {
                UserAccount(it.bundle)
            } else {
                null
            }
        }
        // When the account matches the published user and the first refresh already ran, the
        // published client is kept, so the noChange check below holds and nothing is republished.
        val (updatedClient, updatedClientInfo) = if (account == previousUser && ready.value) {
            previousSession?.restClient to previousSession?.restClient?.clientInfo
        } else if (account == null) {
            logger.i("User is guest")
            sdkManager.clientManager.peekUnauthenticatedRestClient().let {
                it to it.clientInfo
            }
        } else {
            // If the SDK has no account info for this account, the refresh treats the user as a
            // guest and nulls `account` so the guest branch below publishes.
            try {
                sdkManager.clientManager.peekRestClient(account).let {
                    it to it.clientInfo
                }.also { logger.i("User is logged in") }
            } catch (e: ClientManager.AccountInfoNotFoundException) {
                sdkManager.clientManager.peekUnauthenticatedRestClient().let {
                    it to it.clientInfo
                }.also {
                    logger.i("User is guest")
                    markerScope.mark(GlobalMarker.SessionAccountNotFound)
                    account = null
                }
            }
        }
        // For each pair of user/clientInfo, only emit the first time you see this client or
        // client info change.
        val noChange = (ready.value && updatedClient == previousSession?.restClient &&
                updatedClientInfo == previousSession?.restClient?.clientInfo)
        // Before the first refresh `ready` is false, so `noChange` is false and a session is
        // always published once.
        if (!noChange) {
            logger.i("Client info has changed")
            // Publishing a guest also clears session cookies when the previous user was logged in.
            if (account == null) {
                setUserToLoggedOut(updatedClient)
            } else {
                // Built from the bundle captured earlier, so it reflects the account read at the
                // start of this refresh.
                val user = User.LoggedIn(
                    account.communityLevelFilenameSuffix,
                    userBundle
                )
                UserSessionInfo(user, updatedClient).let {
                    // Device attributes for the JS bridge are updated before the session is
                    // emitted.
                    InternalBridgeJsInterface.setDeviceAttributes(it.user)
                    sessionUpdates.emit(it)
                }
                // Each logged-in account gets its own analytics manager.
                analyticsManager.emit(SalesforceAnalyticsManager.getInstance(account))
                isLoggedIn.emit(true)
            }
        }
        // After the first publication `ready` stays true, which enables the shortcut and no-change
        // check on later refreshes.
        if (!ready.value) {
            ready.emit(true)
        }
        markerScope.end(GlobalMarker.UserAndClientRefresh)
    }

    /**
     * The default client is looked up at call time; `logout` relies on it by calling this without
     * an argument.
     */
    internal suspend fun setUserToLoggedOut(
        newRestClient: RestClient? = sdkManager.clientManager.peekUnauthenticatedRestClient()
    ) {
        // Read before the emit below, because `user` reads `sessionUpdates`.
        val wasPreviouslyLoggedIn = user is User.LoggedIn
        InternalBridgeJsInterface.setDeviceAttributes(User.Guest)
        sessionUpdates.emit(UserSessionInfo(User.Guest, newRestClient))
        analyticsManager.emit(this.unauthenticatedAnalytics)
        // Session cookies are cleared only on a logged-in to guest transition, not on repeated
        // guest refreshes.
        if (wasPreviouslyLoggedIn) {
            clearCookiesManager.clearSessionCookies()
        }
        isLoggedIn.emit(false)
    }

    override suspend fun awaitUserReady() {
        // suspend until the [ready] value is true
        ready.first { state -> state }
    }

    /**
     * Returns false on every path, including success and a caught failure.
     */
    suspend fun setCookies(cause: SessionRefreshCause): Boolean {
        try {
            logger.i("Session Refresh Initiated by ${cause.name}")
            // With no current user it returns before touching markers or the fallback flag.
            val user = sdkManager.userAccountManager.currentUser ?: return false
            // Example: a first call with the flag false refreshes the token and sets the flag; a
            // second call takes the frontdoor path and clears it; a third call refreshes again,
            // unless `resetSessionRefreshFallbackCriteria` already cleared the flag.
            if (shouldRetryWithFrontdoor) {
                // Closes the previous refresh attempt's marker before timing the frontdoor
                // attempt.
                markerScope.end(GlobalMarker.SessionRefresh, { it["cause"] = cause.name })
                markerScope.start(GlobalMarker.RefreshWithFrontDoor, 0L, StartMode.Always) { it["cause"] = cause.name }
                // A null active site or URL skips the fallback, but the flag is still cleared
                // below.
                val url = AppServices.sites.active.value?.url
                if (url != null) {
                    withContext(BackgroundScope.coroutineContext) { user.frontdoorFallback(url) }
                } else {
                    logger.e("unable to perform frontdoor fallback,  site url is null ")
                }
                // only try frontdoor once
                shouldRetryWithFrontdoor = false
            } else {
                // Closes a previous frontdoor marker before timing the normal refresh.
                markerScope.end(GlobalMarker.RefreshWithFrontDoor, { it["cause"] = cause.name })
                markerScope.start(GlobalMarker.SessionRefresh, 0L, StartMode.Always) { it["cause"] = cause.name }
                // The token refresh and session publication run on the background context; the
                // cookies are written on the app scope's context.
                val client = withContext(BackgroundScope.coroutineContext) { updateRestClientAndUser() }
                val updatedUser = sdkManager.userAccountManager.currentUser
                // Cookies are written only when the account still has a token and a client was
                // obtained.
                if (updatedUser?.authToken != null && client != null) {
                    withContext(AppScope.coroutineContext) { updateSessionCookies() }
                }
                // Set even when the cookies were skipped, so the next call tries the frontdoor.
                shouldRetryWithFrontdoor = true
            }
            markerScope.mark(GlobalMarker.SessionCookiesSet)
        } catch (t: Throwable) {
            logger.e("Session Cookies failed", t)
            markerScope.markError(GlobalMarker.SessionCookiesFailed)
        }
        return false
    }

    /**
     * Ends both refresh markers with the error text, which is "null" for a null error, and makes
     * the next `setCookies` call take the normal refresh path.
     */
    fun resetSessionRefreshFallbackCriteria(error: Error?) {
        markerScope.end(GlobalMarker.SessionRefresh, { it["error"] = error.toString() })
        markerScope.end(GlobalMarker.RefreshWithFrontDoor, { it["error"] = error.toString() })
        shouldRetryWithFrontdoor = false
    }

    /**
     * Calls after the first return at once; the loop runs until `started` is cleared or the job is
     * cancelled during `delay`.
     */
    private suspend fun refreshSessionLoop(interval: Long = USER_REFRESH_TIME) {
        if (started) return
        started = true
        while (started) {
            logger.i("Checking if user state has changed")
            refreshUserSessionInfo()
            delay(interval)
        }
    }

    /**
     * Each collection calls `startSessionUpdates` on start, and when any collector's flow
     * completes `stopSessionUpdates` clears `started` for the shared loop.
     */
    override fun getSessionUpdates(): Flow<UserSessionInfo?> {
        return sessionUpdates.asStateFlow()
            .onStart { startSessionUpdates() }
            .onEach {
                // A published session observed through this flow also marks the manager ready; the
                // initial null does not, so the first refresh still publishes one.
                if (it != null && !ready.value) {
                    ready.emit(true)
                }
            }.onCompletion {
                stopSessionUpdates()
            }
    }

    /**
     * Launches a new job on every call; a second job ends immediately because `refreshSessionLoop`
     * sees `started`.
     */
    override fun startSessionUpdates() {
        refreshJob = BackgroundScope.launch {
            refreshSessionLoop()
        }
    }

    /**
     * Clearing `started` also lets the loop exit after its current iteration even if cancellation
     * does not reach it.
     */
    override fun stopSessionUpdates() {
        started = false
        refreshJob?.cancel()
        refreshJob = null
    }

    /**
     * Suspends until a session has been published, then tears down the logged-in state and clears
     * all cookies.
     */
    override suspend fun logout(frontActivity: Activity?, showLoginPage: Boolean, reason: CommunityLogoutReason) {
        resetMarketingCloudPush()
        reason.mark(markerScope, unauthenticatedAnalytics.analyticsManager, InstrumentationScope)
        // Waits for the first non-null session, so a call before any refresh suspends until one
        // exists.
        sessionUpdates.filterNotNull().first().user.let {
            if (it is User.LoggedIn) {
                logger.i("The user is about to be logged out.")
                if (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
                    // When biometrics V2 is enabled, check the Biometrics enrollment status
                    // If the user has NOT accepted the biometrics prompt, clear out any remnant Biometrics V2 artifacts.
                    val status = biometricsV2Repository.biometricsV2EnrollmentStatus().first()
                    // Only an ACCEPTED enrollment is kept; any other status is reset to NONE.
                    when (status) {
                        GlobalData.BiometricsV2EnrollmentStatus.ACCEPTED -> {
                            // no action required, we don't want to reset an existing enrollment
                        }
                        else -> {
                            biometricsV2Repository.persistBiometricsV2Enrollment(GlobalData.BiometricsV2EnrollmentStatus.NONE)
                        }
                    }
                }
                // Cleans the session before the SDK logout, then publishes a guest, which clears
                // session cookies because the user was logged in.
                CommunitySecurity.cleanSession(it)
                sdkManager.logout(
                    sdkManager.userAccountManager.currentAccount,
                    frontActivity,
                    showLoginPage,
                    reason.logoutReason
                )
                setUserToLoggedOut()
                logger.i("The user is logged out. They may see the login activity now.")
            }
        }
        // Runs whether or not a logged-in user was found.
        clearCookiesManager.clearAllCookies()
    }

    /**
     * Runs in the background; `logout` does not wait for it.
     */
    private fun resetMarketingCloudPush() {
        BackgroundScope.launch {
            if (GlobalServices.marketingCloudManager.isPushEnable()) {
                // Push is disabled only if a configured push delays registration until a contact
                // key is set.
                val pushable = GlobalServices.facade.marketingCloudPushes.any { it.delayRegistrationUntilContactKeyIsSet }
                if (pushable) {
                    GlobalServices.marketingCloudManager.disable()
                }
            }
        }
    }

    /**
     * Builds blank-valued entries for the sid cookie and "__Secure-has-sid" on the community URL;
     * the sid cookie name comes from additional OAuth values and defaults to "sid".
     */
    override suspend fun removeSessionSidCookies() {
        sdkManager.userAccountManager.currentUser?.let { user ->
            val sidCookieName = asReducedUserAccount(user).additionalOauthValues["sidCookieName"] ?: "sid"
            val cookieEntry = SetCookie(
                url = user.communityUrl,
                key = sidCookieName,
                value = ""
            )
            val cookieSecHasEntry = SetCookie(url = user.communityUrl, key = "__Secure-has-sid", value = "")
            val cookieEntries = listOf(cookieEntry, cookieSecHasEntry)

            clearCookiesManager.clearCookies(cookieEntries)
        }
    }

    override suspend fun updateSessionCookies() {
        // Important: we need the base user to support consistent behavior across user lifecycle.
        // if the value for user is updated during the lifecycle of being logged in, then setting
        // and removing sid cookies will use different values.
        sdkManager.userAccountManager.currentUser?.let {
            asReducedUserAccount(it).let { account ->
                setSidCookies(account)
            }
        }
    }

    /**
     * Returns immediately; the cookie clearing and activity launch run on the app scope.
     */
    override fun login(context: Context, appRestartNecessary: Boolean, clearCookies: Boolean, onComplete: () -> Unit) {
        logger.i("The login activity is about to be started.")
        AppScope.launch {
            if (clearCookies) {
                clearCookiesManager.clearSessionCookies()
            }

            val loginActivityBundle = Bundle()
            val salesforceLoginOptionsBundle = sdkManager.loginOptions.asBundle()
            val loginIntent = Intent(context, SalesforceSDKManager.getInstance().loginActivityClass)
            // Starting an activity from a non-Activity context requires `FLAG_ACTIVITY_NEW_TASK`
            // on Android.
            if (context !is Activity) {
                loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            } else {
                loginIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }

            if (appRestartNecessary) {
                loginIntent.putExtra("com.obnerex.community.navigation.restartNecessary", true)
            }
            loginIntent.putExtras(salesforceLoginOptionsBundle)

            loginActivityBundle.putParcelable("intent", loginIntent)
            context.startActivity(loginIntent)

            // Called after `startActivity`; failures are logged, not rethrown.
            try {
                onComplete()
            } catch (t: Throwable) {
                logger.e("onComplete extra failed for login")
            }

            logger.i("The login activity should be starting.")
        }
    }

    /**
     * Prefers the published client's info; when no client info is available the path is returned
     * unchanged.
     */
    override suspend fun resolveUrl(path: String): String {
        return (sessionUpdates.value?.restClient?.clientInfo ?: msdkGetRestClient().clientInfo).let {
            if (it != null) {
                it.resolveUrl(path).toString()
            } else {
                path
            }
        }
    }

    /**
     * If reading the user throws, for example on a null current user, the frontdoor is built on
     * `url` itself with a null sid.
     */
    override suspend fun getFrontdoorUrl(url: String): String {
        val user = sdkManager.userAccountManager.currentUser
        val (instance, sid) = try {
            user.instanceServer to user.authToken
        } catch (t: Throwable) {
            logger.w("Failed to get instanceUrl from client, using user")
            url to null
        }
        val frontDoor = "$instance/secur/frontdoor.jsp?"
        return frontDoor.toHttpUrlOrNull()
            ?.newBuilder()
            ?.addQueryParameter("sid", sid)
            ?.addQueryParameter("retURL", url)
            ?.addQueryParameter("display", "touch")
            ?.build().toString()
    }

    /**
     * Credentials are read from the SDK client only while the published user is logged in.
     */
    override val jsonCredentials: JSONObject get() {
        return if (user is User.LoggedIn) {
            msdkGetRestClient().jsonCredentials
        } else {
            emptyJson
        }
    }

    /**
     * For a logged-in user a per-community manager is built; if building it throws, the guest
     * manager is returned.
     */
    override fun retrieveAnalyticsManager(): SalesforceAnalyticsManager {
        return when (val user = user) {
            is User.Guest -> {
                unauthenticatedAnalytics
            }
            is User.LoggedIn -> {
                val account = UserAccount(user.bundle)
                kotlin.runCatching { SalesforceAnalyticsManager.getInstance(account, account.communityId) }.getOrElse {
                    unauthenticatedAnalytics
                }
            }
        }
    }

    override fun retrieveUnauthenticatedAnalyticsManager(): SalesforceAnalyticsManager = unauthenticatedAnalytics

    /**
     * Asks the SDK directly: a guest gets the unauthenticated client, and a logged-in user whose
     * client lookup throws also gets it.
     */
    private fun msdkGetRestClient(): RestClient {
        return when (user) {
            is User.Guest -> sdkManager.clientManager.peekUnauthenticatedRestClient()
            else -> {
                val currentUser = sdkManager.userAccountManager.currentUser
                try {
                    sdkManager.clientManager.peekRestClient(currentUser)
                } catch (t: Throwable) {
                    sdkManager.clientManager.peekUnauthenticatedRestClient()
                }
            }
        }
    }

    /**
     * With no session yet, seeds `sessionUpdates` with a guest session that holds the SDK client;
     * `tryEmit` on a `MutableStateFlow` always succeeds.
     */
    override val restClient: RestClient get() {
        val session = sessionUpdates.value
        return if (session == null) {
            msdkGetRestClient().also {
                sessionUpdates.tryEmit(UserSessionInfo(User.Guest, it))
            }
        } else {
            // An existing session without a client falls back to the SDK lookup without
            // republishing.
            session.restClient ?: msdkGetRestClient()
        }
    }

    /**
     * Refreshes the token synchronously, then republishes the current account with a fresh client,
     * bypassing the no-change check; it returns null when there is no account or its info is
     * missing.
     */
    internal fun updateRestClientAndUser(): RestClient? {
        tokenRefreshService.refreshToken(markerScope)
        sdkManager.userAccountManager.currentUser?.let {
            try {
                val client = sdkManager.clientManager.peekRestClient()
                val user = User.LoggedIn(it.communityLevelFilenameSuffix, it.toBundle())
                sessionUpdates.value = UserSessionInfo(user, client)
                return client
            } catch (e: ClientManager.AccountInfoNotFoundException) {
                logger.i("User is logged out")
                return null
            }
        }
        return null
    }
}
