/*
 * Replaces the platform SDK manager with a single process-wide instance that wires in community
 * services, keeps the app name, and adds its own steps to logout and to app foreground and
 * background changes. createInstance builds the instance under a lock, and the constructor
 * registers it with the parent SDK before anything can read the instance property. Logout
 * overrides first clear the session, cached images, WebView cookies and the stored logged-in
 * state, then hand off to the parent. Foreground and background callbacks keep the AppSession
 * marker, the appInBackground flag and the pending log upload in step with each other.
 */
package com.obnerex.community.sdk

import android.accounts.Account
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.webkit.CookieManager
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.cache.ImageCache
import com.obnerex.community.data.Logger
import com.obnerex.community.drawer.DrawerManager
import com.obnerex.community.lifecyclecallback.CommunityActivityLifeCycleCallback
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.msdk.sdk.bindMsdkFacadeOptions
import com.obnerex.community.push.PushPresenter
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.scopes.InstrumentationScope
import com.obnerex.community.security.CommunitySecurity
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.service.OkHttpRestService
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.auth.OAuth2
import com.salesforce.androidsdk.config.LoginServerManager
import com.salesforce.androidsdk.rest.ClientManager
import com.salesforce.androidsdk.util.EventsObservable
import com.salesforce.obnerex.facade.api.FacadeCompat
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Dev support checks, dev actions and the user manager come from lazy providers, so none of them
 * is built until its first use.
 */
@SuppressLint("StaticFieldLeak")
class CommunitySDKManager private constructor(
        context: Context,
        mainActivity: Class<out Activity>,
        loginActivity: Class<out Activity>,
        application: Application,
        lazyDevActionManager: Lazy<DevActionManager>,
        facade: FacadeCompat,
        lazyUserManager: Lazy<CommunityUserManager>,
        lazyRestService: Lazy<OkHttpRestService>,
        lazyDrawerManager: Lazy<DrawerManager>,
        lazyLogger: Lazy<Logger>,
        lazyLoginServerManager: Lazy<CommunityLoginServerManager>
) : SalesforceSDKManager(context, mainActivity, loginActivity) {
    /**
     * Holds the built name; getAppName fills it on first use, and setAppName overrides it with the
     * value as given.
     */
    private var appName: String? = null
    internal val lazyDevActionManager: Lazy<DevActionManager>
    private val facade: FacadeCompat
    private val lazyUserManager: Lazy<CommunityUserManager>

    /**
     * Built once in init with empty jwt and url, and returned by the no-argument override from
     * then on.
     */
    private val loginOptions: ClientManager.LoginOptions
    override fun getLoginOptions(): ClientManager.LoginOptions {
        return loginOptions
    }

    private val lazyLoginServerManager: Lazy<CommunityLoginServerManager>
    /**
     * Has no initializer; init assigns it from the lazy provider, which forces that provider to
     * build its value at construction.
     */
    override var loginServerManager: LoginServerManager

    override fun setViewNavigationVisibility(activity: Activity) {
        // Intentionally left empty
    }

    override fun setAppName(appName: String?) {
        this.appName = appName
    }

    /**
     * Never returns null, because getAppName falls back to an empty string.
     */
    override fun provideAppName(): String? {
        return getAppName()
    }

    /**
     * The fields must be set before setupInstance, because it reads lazyUserManager when it builds
     * the push receiver.
     */
    init {
        this.lazyDevActionManager = lazyDevActionManager
        this.facade = facade
        this.lazyUserManager = lazyUserManager
        this.lazyLoginServerManager = lazyLoginServerManager
        setupInstance(application, mainActivity, loginActivity, lazyRestService, lazyDrawerManager)
        loginOptions = getLoginOptions("", "")
        loginServerManager = lazyLoginServerManager.value
    }

    private fun setupInstance(
            application: Application, mainActivity: Class<out Activity>, loginActivity: Class<out Activity>,
            lazyRestService: Lazy<OkHttpRestService>, lazyDrawerManager: Lazy<DrawerManager>) {
        synchronized(lock) {
            // Must come before the next calls, because the instance getter throws until this field
            // is set.
            CommunitySDKManager.instanceOrNull = this
            bindMsdkFacadeOptions(GlobalServices.facade, this)
            // Registers this object with the parent SDK, so its own static instance lookups return
            // this subclass.
            SalesforceSDKManager.setInstance(instance)
            SalesforceSDKManager.initNative(context, mainActivity, loginActivity)
            // The name is run through buildAppName again here before it is stored for the parent
            // SDK.
            SalesforceSDKManager.ailtnAppName = getAppName()?.let { buildAppName(it) }
            setPushNotificationReceiver(PushPresenter(application, GlobalServices.facade, lazyUserManager, lazyRestService, lazyDrawerManager))
            EventsObservable.get().notifyEvent(EventsObservable.EventType.AppCreateComplete)
            // Additional OAuth keys requested on login
            setAdditionalOauthKeys(additionalRequestedOauthKeys)
            // Disable analytics publishing
            SalesforceAnalyticsManager.setAnalyticsPublishingType(SalesforceAnalyticsManager.SalesforceAnalyticsPublishingType.PublishDisabled)
        }
    }

    /**
     * The cache object is built right away with the current user, and only the deletion runs
     * asynchronously.
     */
    private fun deleteUserImageCache() {
        val imageCache = ImageCache(
                context,
                GlobalServices.markerScope,
                lazyUserManager.value.user)
        GlobalServices.globalLaunch { imageCache.deleteImageCache() }
    }

    /**
     * Cleanup runs before the parent logout, so the image cache is built from the user held at
     * that moment.
     */
    override fun logout(frontActivity: Activity?, showLoginPage: Boolean) {
        logoutCleanup()
        super.logout(frontActivity, showLoginPage)
    }

    override fun logout(account: Account?, frontActivity: Activity?, showLoginPage: Boolean,
                        reason: OAuth2.LogoutReason) {
        logoutCleanup()
        super.logout(account, frontActivity, showLoginPage, reason)
    }

    /**
     * Used by both logout overloads, so a logout by either path clears the same state.
     */
    private fun logoutCleanup() {
        CommunitySecurity.cleanSession()
        deleteUserImageCache()
        removeAllWebViewCookies()
        // Launched in the background; the parent logout does not wait for the user to be marked
        // logged out.
        BackgroundScope.launch {
            GlobalServices.userManager.setUserToLoggedOut()
        }
    }

    override fun isDevSupportEnabled(): Boolean {
        return lazyDevActionManager.value.isDevSupportEnabled
    }

    /**
     * Callers get a non-null additionalParameters map they can add to, even when the parent
     * returns null there.
     */
    override fun getLoginOptions(jwt: String?, url: String?): ClientManager.LoginOptions {
        val loginOptions = super.getLoginOptions(jwt, url)
        loginOptions.additionalParameters = loginOptions.additionalParameters ?: HashMap()
        return loginOptions
    }

    /**
     * Blocks the calling thread until the dev action manager returns.
     */
    override fun getDevActions(frontActivity: Activity): LinkedHashMap<String, DevActionHandler> = runBlocking {
        // Copies the parent's actions into an ordered map, which the dev action manager receives
        // and can add to.
        val result = LinkedHashMap(super.getDevActions(frontActivity))
        val additionalActions = runBlocking {
            lazyDevActionManager.value.getDevActions(frontActivity, result)
        }
        LinkedHashMap(additionalActions)
    }

    override fun getDevSupportInfos(): List<String> {
        return lazyDevActionManager.value.devSupportInfo
    }

    /**
     * Reads the app label only while no name is cached, so a failed lookup is tried again on each
     * later call.
     */
    fun getAppName(): String? {
        if (appName == null) {
            kotlin.runCatching {
                val packageInfo = appContext.packageManager.getPackageInfo(
                        appContext.packageName,
                        0
                )
                // Throws if applicationInfo is null; runCatching turns that into a logged warning
                // and leaves appName unset.
                val baseAppName = appContext.getString(packageInfo.applicationInfo!!.labelRes)
                appName = buildAppName(baseAppName)
            }.onFailure {
                GlobalServices.logger.w("Package info could not be retrieved", it)
            }
        }
        // Returns an empty string, never null, when the label could not be read.
        return appName ?: ""
    }

    private fun removeAllWebViewCookies() {
        CookieManager.getInstance().removeAllCookies(null)
    }

    /**
     * Ends the AppSession marker that onAppForegrounded starts, so each session covers one
     * foreground period.
     */
    override fun onAppBackgrounded() {
        super.onAppBackgrounded()
        GlobalServices.markerScope.end(GlobalMarker.AppSession)
        appInBackground = true
        // Flushing writes cookies in memory to storage; a failure is only logged and does not stop
        // the rest of backgrounding.
        kotlin.runCatching {
            GlobalServices.logger.i("Flushing cookies")
            CookieManager.getInstance().flush()
        }.onFailure {
            GlobalServices.logger.i("Flushing cookies failed")
        }
        // Uploads the logs collected for the current user on the instrumentation scope, without
        // blocking the callback.
        InstrumentationScope.launch {
            CommunityActivityLifeCycleCallback.publishAllLogs(GlobalServices.userManager.user)
        }
    }

    /**
     * Clears the background flag and starts a new AppSession marker that carries the user's event
     * attributes.
     */
    override fun onAppForegrounded() {
        super.onAppForegrounded()
        appInBackground = false
        GlobalServices.sessionManager.update()
        GlobalServices.markerScope.start(GlobalMarker.AppSession) {
            setEventAttributes(GlobalServices.userManager.buildEventAttr())
        }
        // Refreshes the user on the background scope, so coming to the foreground does not wait
        // for it.
        BackgroundScope.launch { GlobalServices.userManager.refresh() }
    }

    companion object {
        /**
         * Set by the constructor inside setupInstance; createInstance assigns the same object
         * again afterward.
         */
        private var instanceOrNull: CommunitySDKManager? = null

        /**
         * Throws UninitializedPropertyAccessException until createInstance has run.
         */
        val instance: CommunitySDKManager
            get() = instanceOrNull ?: throw UninitializedPropertyAccessException("instance")

        /**
         * createInstance already holds this lock when the constructor runs setupInstance, which
         * takes it again; JVM monitors are reentrant, so this does not deadlock.
         */
        private val lock = Any()

        /**
         * These nine keys are requested at login; SID, SID_CLIENT and CLIENT_SRC are declared
         * below but are not in this list.
         */
        private val additionalRequestedOauthKeys = listOf(
                LIGHTNING_DOMAIN,
                VF_DOMAIN,
                LIGHTNING_SID,
                CONTENT_DOMAIN,
                CONTENT_SID,
                COOKIE_CLIENT_SRC,
                COOKIE_SID_CLIENT,
                SID_COOKIE_NAME,
                SECURE_HAS_SID
        )

        /**
         * A second call is ignored, so later arguments never replace the first instance.
         */
        @Synchronized
        fun createInstance(
                context: Context,
                mainActivity: Class<out Activity>,
                loginActivity: Class<out Activity>,
                application: Application,
                lazyDevActionManager: Lazy<DevActionManager>,
                facade: FacadeCompat,
                lazyUserManager: Lazy<CommunityUserManager>,
                lazyRestService: Lazy<OkHttpRestService>,
                lazyDrawerManager: Lazy<DrawerManager>,
                lazyLogger: Lazy<Logger>,
                lazyLoginServerManager: Lazy<CommunityLoginServerManager>) {

            synchronized(lock) {
                if (instanceOrNull == null) {
                    instanceOrNull = CommunitySDKManager(
                            context,
                            mainActivity,
                            loginActivity,
                            application,
                            lazyDevActionManager,
                            facade,
                            lazyUserManager,
                            lazyRestService,
                            lazyDrawerManager,
                            lazyLogger,
                            lazyLoginServerManager)
                }
            }
        }

        const val CONTENT_DOMAIN = "content_domain"
        const val VF_DOMAIN = "visualforce_domain"
        const val COOKIE_SID_CLIENT = "cookie-sid_Client"
        const val CONTENT_SID = "content_sid"
        const val LIGHTNING_SID = "lightning_sid"
        const val LIGHTNING_DOMAIN = "lightning_domain"
        const val SID = "sid"
        const val SID_CLIENT = "sid_Client"
        const val COOKIE_CLIENT_SRC = "cookie-clientSrc"
        const val CLIENT_SRC = "clientSrc"
        const val SID_COOKIE_NAME = "sidCookieName"
        const val SECURE_HAS_SID = "__Secure-has-sid"

        /**
         * Example: a label "My Café App" in a non-Playground build becomes
         * "CommunityHybridContainer-com.obnerex.mycommunity.ORG_ID_PLACEHOLDER.APP_ID_PLACEHOLDER-MyCafApp".
         */
        @JvmStatic
        fun buildAppName(baseAppName: String): String {
            // remove non-ascii and non printable characters, then remove spaces
            val sanitizedAppName = baseAppName.replace(Regex("\\P{ASCII}|\\P{Print}"), "").replace(
                    " ",
                    ""
            )
            // Only Playground builds use their own prefix; every other build type shares the
            // second one.
            val prefix = when (GlobalServices.facade.buildTypeX) {
                is BuildTypeX.Playground -> "com.obnerex.mycommunity.playgroundcommunity"
                else -> "com.obnerex.mycommunity.ORG_ID_PLACEHOLDER.APP_ID_PLACEHOLDER"
            }
            // For a Playground build, "Hi There" becomes
            // "CommunityHybridContainer-com.obnerex.mycommunity.playgroundcommunity-HiThere"; the
            // space passes the regex, since a space counts as printable, and is removed by the
            // second replace.
            return "$communityContainer-$prefix-$sanitizedAppName"
        }

        /**
         * Written as the first segment of every name that buildAppName returns.
         */
        val communityContainer = "CommunityHybridContainer"

        /**
         * Shared process-wide; onAppBackgrounded sets it to true and onAppForegrounded sets it
         * back to false.
         */
        var appInBackground = false
    }
}
