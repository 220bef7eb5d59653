/*
 * Decides from activity lifecycle events when to send the user back through login, gated by a
 * biometrics feature flag, a connected-app preference and native browser authentication being off.
 * A created community webview activity triggers login unless it came from the login screen. A
 * started activity triggers it on a cold start, or for a logged-in user once the background time
 * from the delegated BgTimer reaches the timeout. Every activity stop records a stop time through
 * that delegate, and login runs in a coroutine on the main scope.
 */
package com.obnerex.community.activity.login

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.obnerex.community.activity.BgTimer
import com.obnerex.community.activity.BgTimerImpl
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.datastore.globalData
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import com.obnerex.community.sdk.getPref
import com.obnerex.community.service.UserManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ShowLoginActivityObserver private constructor(
    private val coroutineScope: CoroutineScope,
    private val userManager: UserManager,
) : Application.ActivityLifecycleCallbacks,
    BgTimer by BgTimerImpl(GlobalServices.application.globalData) {

    companion object {
        private const val defaultShowLoginActivityTimeout = 15L
        /**
         * Read in minutes and recomputed on each access; for example "20" gives 1,200,000 ms,
         * while a missing or non-numeric value falls back to 15 minutes, 900,000 ms.
         */
        internal val showLoginActivityTimeoutConnectedAppAttr: Long
            get() {
                return TimeUnit.MINUTES.toMillis(
                    getPref("REQUIRE_BIOMETRICS_AFTER")?.let {
                        try {
                            it.toLong()
                        } catch (_: NumberFormatException) {
                            defaultShowLoginActivityTimeout
                        }
                    } ?: defaultShowLoginActivityTimeout,
                )
            }
        /**
         * The single shared instance, built on MainScope so login coroutines run on the main
         * thread.
         */
        val instance: ShowLoginActivityObserver = ShowLoginActivityObserver(
            coroutineScope = MainScope(),
            userManager = GlobalServices.userManager,
        )

        const val COMING_FROM_LOGIN_ACTIVITY = "COMING_FROM_LOGIN_ACTIVITY"
        const val ENABLE_BIOMETRIC_LOGIN_FALLBACK = "ENABLE_BIOMETRIC_LOGIN_FALLBACK"
        const val ENABLE_OPT_IN_BIOMETRIC_LOGIN = "ENABLE_OPT_IN_BIOMETRIC_LOGIN"

        @Suppress("MemberVisibilityCanBePrivate")
        internal fun isBiometricsV2EnabledViaConnectedAppAttr(): Boolean {
            // Absent or any text other than "true", ignoring case, yields false.
            return getPref(ENABLE_OPT_IN_BIOMETRIC_LOGIN)?.toBoolean() ?: false
        }

        /**
         * All three conditions must hold, so a connected app using native browser authentication
         * never gets this login flow.
         */
        internal fun isBiometricsV2Enabled(): Boolean {
            return LibraryFeatureFlagsService.featureFlags.getValue(FeatureFlagName.BIOMETRICS_V2) &&
                isBiometricsV2EnabledViaConnectedAppAttr() &&
                !GlobalServices.facade.connectedApp.enableNativeBrowserAuthentication
        }
    }

    /**
     * True only until the first created or started activity, so at most one lifecycle callback
     * takes the cold-start path.
     */
    private var coldStart: Boolean = true

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Clearing the flag here sends this activity's following onActivityStarted to the
        // background-timeout branch instead of rechecking.
        coldStart = false
        shouldShowLoginActivity(activity).also { shouldShowLoginActivity ->
            GlobalServices.logger.i("shouldShowLoginActivity from onActivityCreated: $shouldShowLoginActivity")
            if (shouldShowLoginActivity) {
                startLoginActivity(activity)
            }
        }
    }
    override fun onActivityStarted(activity: Activity) {
        // On a cold start the check runs once; afterwards login is required again
        // when the app has stayed in the background longer than the timeout.
        if (coldStart) {
            coldStart = false
            shouldShowLoginActivity(activity).also { shouldShowLoginActivity ->
                GlobalServices.logger.i("shouldShowLoginActivity from onActivityStarted: $shouldShowLoginActivity")
                if (shouldShowLoginActivity(activity)) {
                    startLoginActivity(activity)
                }
            }
        } else {
            // A logged-out user is never prompted by the timeout, however long the app stayed in
            // the background.
            if (isLoggedIn() && timeInBackgroundMs >= showLoginActivityTimeoutConnectedAppAttr) {
                startLoginActivity(activity)
                // Clears the recorded stop time once login has been started.
                stopTimeMs = 0L
            }
        }
    }
    override fun onActivityStopped(activity: Activity) {
        // Stamped on every stop, including moves between the app's own activities.
        stopTimeMs = GlobalServices.getNowInMs()
    }

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    private fun startLoginActivity(activity: Activity) {
        // Launched instead of awaited, so the lifecycle callback returns before login finishes.
        coroutineScope.launch {
            userManager.login(activity)
        }
    }

    private fun isLoggedIn() = GlobalServices.sdkManager().userAccountManager.currentUser != null
    /**
     * All four conditions must hold; for example, a non-webview activity or an intent carrying
     * COMING_FROM_LOGIN_ACTIVITY = true returns false.
     */
    internal fun shouldShowLoginActivity(activity: Activity): Boolean {
        return isBiometricsV2Enabled() &&
            activity is CommunitiesWebviewActivity &&
            !activity.comingFromLoginActivity() &&
            isLoggedIn()
    }

    private fun Activity.comingFromLoginActivity(): Boolean {
        // An intent without the extra counts as not coming from the login activity.
        return intent.getBooleanExtra(COMING_FROM_LOGIN_ACTIVITY, false)
    }
}
