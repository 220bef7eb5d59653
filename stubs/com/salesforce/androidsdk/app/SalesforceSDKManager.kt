// Stand-in for the maker's mobile SDK: the SDK's singleton, holding its settings, accounts, clients and sign-out.
package com.salesforce.androidsdk.app

import android.accounts.Account
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.salesforce.androidsdk.R
import com.salesforce.androidsdk.accounts.UserAccountManager
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.auth.HttpAccess
import com.salesforce.androidsdk.auth.OAuth2
import com.salesforce.androidsdk.auth.idp.IDPManager
import com.salesforce.androidsdk.auth.idp.SPConfig
import com.salesforce.androidsdk.config.AdminSettingsManager
import com.salesforce.androidsdk.config.LoginServerManager
import com.salesforce.androidsdk.push.PushMessaging
import com.salesforce.androidsdk.push.PushNotificationInterface
import com.salesforce.androidsdk.rest.ClientManager
import com.salesforce.androidsdk.security.BiometricUnlockManager
import java.net.URI
import java.util.UUID
import kotlin.concurrent.thread

open class SalesforceSDKManager(
    context: Context,
    val mainActivityClass: Class<out Activity>,
    val loginActivityClass: Class<out Activity>,
) : LoginOptionsProvider() {

    /** A DevActionHandler runs one entry of the developer menu. */
    fun interface DevActionHandler {
        fun onSelected()
    }

    val appContext: Context = context.applicationContext
    val context: Context get() = appContext

    open var loginServerManager = LoginServerManager(appContext)
    val userAccountManager = UserAccountManager(appContext)
    val clientManager by lazy { ClientManager(this) }
    val adminSettingsManager = AdminSettingsManager(appContext)
    val biometricAuthenticationManager by lazy { BiometricUnlockManager(this) }

    /** The stand-in signs in with the user-agent flow only, so this setting is only recorded. */
    var useWebServerAuthentication = false

    /** The identity provider app that signs this app in, when it is a service provider. */
    var idpAppPackageName: String? = null

    /** The service provider apps this app signs in, when it is an identity provider. */
    var allowedSPApps: List<SPConfig> = emptyList()
    val idpManager: IDPManager? get() = allowedSPApps.takeIf { it.isNotEmpty() }?.let(::IDPManager)

    var isLoggingOut = false
        private set

    val isDarkTheme: Boolean
        get() = appContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /** A random id kept for the life of the installation. */
    val deviceId: String by lazy {
        val prefs = appContext.getSharedPreferences("sf_device", Context.MODE_PRIVATE)
        prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
    }

    private var sdkAppName: String? = null
    /** The app's receiver of push messages. */
    internal var pushReceiver: PushNotificationInterface? = null
        private set
    private var oauthKeys: List<String> = emptyList()

    /** The keys of the token response kept as the account's additional OAuth values. */
    val additionalOauthKeys: List<String> get() = oauthKeys

    open fun setAppName(appName: String?) {
        sdkAppName = appName
    }

    open fun provideAppName(): String? =
        sdkAppName ?: appContext.applicationInfo.loadLabel(appContext.packageManager).toString()

    fun getUserAgent(): String {
        val version = runCatching { appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName }.getOrNull()
        return "MobileSDK/$SDK_VERSION android mobile/${Build.VERSION.RELEASE} (${Build.MODEL}) ${provideAppName()}/$version Hybrid uid_$deviceId"
    }

    /** Offers the way back from the login screen when another account is already signed in. */
    open fun setViewNavigationVisibility(activity: Activity) {
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(userAccountManager.authenticatedUsers.isNotEmpty())
    }

    fun setPushNotificationReceiver(receiver: PushNotificationInterface) {
        pushReceiver = receiver
    }

    fun setAdditionalOauthKeys(keys: List<String>) {
        oauthKeys = keys
    }

    open fun isDevSupportEnabled(): Boolean = appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    override fun getLoginOptions(jwt: String?, url: String?): ClientManager.LoginOptions = ClientManager.LoginOptions(
        jwt,
        url,
        appContext.getString(R.string.sf__oauth_callback_url),
        appContext.getString(R.string.sf__oauth_client_id),
        appContext.getString(R.string.sf__oauth_scopes).split(" ").toTypedArray(),
    )

    /** The SDK's own developer actions; signing out and switching only exist for a signed-in user. */
    open fun getDevActions(frontActivity: Activity): LinkedHashMap<String, DevActionHandler> {
        val actions = linkedMapOf(
            appContext.getString(R.string.sf__dev_action_dev_info) to DevActionHandler { showDevSupportInfos(frontActivity) },
        )
        if (userAccountManager.currentUser != null) {
            actions[appContext.getString(R.string.sf__dev_action_logout)] = DevActionHandler { logout(frontActivity, true) }
            actions[appContext.getString(R.string.sf__dev_action_switch_user)] = DevActionHandler { switchUser(frontActivity) }
        }
        return actions
    }

    /** Label and value pairs. */
    open fun getDevSupportInfos(): List<String> = listOf(
        "SDK Version", SDK_VERSION,
        "User Agent", getUserAgent(),
        "Login Server", loginServerManager.selectedLoginServer?.url.orEmpty(),
        "Current User", userAccountManager.currentUser?.let { it.username ?: it.userId }.orEmpty(),
        "Authenticated Users", userAccountManager.authenticatedUsers.joinToString { it.username ?: it.userId.orEmpty() },
    )

    private fun showDevSupportInfos(activity: Activity) {
        val rows = getDevSupportInfos().chunked(2).map { it.joinToString(": ") }.toTypedArray()
        AlertDialog.Builder(activity).setTitle(R.string.sf__dev_action_dev_info).setItems(rows, null).show()
    }

    /** Switches to another signed-in account, or signs one more in when there is none. */
    private fun switchUser(frontActivity: Activity) {
        val current = userAccountManager.currentUser
        userAccountManager.authenticatedUsers.firstOrNull { it != current }
            ?.let { userAccountManager.switchToUser(it) }
            ?: startLoginPage(frontActivity)
    }

    open fun logout(frontActivity: Activity?, showLoginPage: Boolean) =
        logout(userAccountManager.currentAccount, frontActivity, showLoginPage, OAuth2.LogoutReason.USER_LOGOUT)

    /**
     * Removes the account (the current one when [account] is not signed in), revokes its refresh
     * token on the login server in the background and tells the app with the logout-complete
     * broadcast.
     */
    open fun logout(account: Account?, frontActivity: Activity?, showLoginPage: Boolean, reason: OAuth2.LogoutReason) {
        isLoggingOut = true
        val users = userAccountManager.authenticatedUsers
        val user = users.firstOrNull { userAccountManager.accountOf(it) == account } ?: userAccountManager.currentUser
        if (user != null) {
            PushMessaging.unregister(appContext, user, users.size <= 1)
            userAccountManager.removeAccount(user)
            val token = user.refreshToken
            val server = user.loginServer
            if (token != null && server != null) {
                thread { runCatching { OAuth2.revokeRefreshToken(HttpAccess.DEFAULT, URI(server), token) } }
            }
        }
        isLoggingOut = false
        appContext.sendBroadcast(
            Intent(LOGOUT_COMPLETE_INTENT_ACTION).setPackage(appContext.packageName).putExtra(LOGOUT_REASON_KEY, reason.name)
        )
        if (showLoginPage) Handler(Looper.getMainLooper()).post { startLoginPage(frontActivity ?: appContext) }
    }

    private fun startLoginPage(from: Context) {
        val intent = Intent(from, loginActivityClass).putExtras(getLoginOptions().asBundle())
        if (from !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        from.startActivity(intent)
    }

    /** Publishes the signed-in user's stored analytics events, when publishing is on. */
    open fun onAppBackgrounded() {
        if (SalesforceAnalyticsManager.publishingType == SalesforceAnalyticsManager.SalesforceAnalyticsPublishingType.PublishDisabled) return
        val user = userAccountManager.currentUser ?: return
        thread { runCatching { SalesforceAnalyticsManager.getInstance(user).publishAllEvents() } }
    }

    open fun onAppForegrounded() {
    }

    companion object {
        const val SDK_VERSION = "13.0.0"
        const val LOGOUT_COMPLETE_INTENT_ACTION = "com.salesforce.LOGOUT_COMPLETE"
        const val LOGOUT_REASON_KEY = "logout_reason"

        private var sdkInstance: SalesforceSDKManager? = null
        private var lifecycleObserved = false

        /** The app name that analytics events carry. */
        @JvmStatic
        var ailtnAppName: String? = null

        @JvmStatic
        fun getInstance(): SalesforceSDKManager = sdkInstance ?: throw IllegalStateException("The SDK is not initialized")

        internal fun peekInstance(): SalesforceSDKManager? = sdkInstance

        @JvmStatic
        fun setInstance(instance: SalesforceSDKManager) {
            sdkInstance = instance
        }

        /**
         * Creates the SDK unless an instance was set, and follows the process lifecycle for the
         * app's background and foreground hooks (on the main thread, once construction is over).
         */
        @JvmStatic
        fun initNative(context: Context, mainActivity: Class<out Activity>, loginActivity: Class<out Activity>) {
            if (sdkInstance == null) sdkInstance = SalesforceSDKManager(context, mainActivity, loginActivity)
            if (lifecycleObserved) return
            lifecycleObserved = true
            Handler(Looper.getMainLooper()).post {
                ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_START -> sdkInstance?.onAppForegrounded()
                        Lifecycle.Event.ON_STOP -> sdkInstance?.onAppBackgrounded()
                        else -> Unit
                    }
                })
            }
        }
    }
}
