/*
 * Locks the signed-in session after a long stay in the background and unlocks it through the
 * system's confirm-device-credential screen. The lifecycle observer times the background period
 * with a BgTimer kept in global data and sets the lock at the connected app's timeout. On each
 * start of the main screen it calls validateBiometrics, which launches the credential intent. The
 * activity must pass the result to handleDeviceCredentialsRequest, which keeps or clears the lock.
 */
package com.obnerex.community.biometrics

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.os.Bundle
import com.obnerex.community.R
import com.obnerex.community.activity.BgTimer
import com.obnerex.community.activity.BgTimerImpl
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.datastore.globalData
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setAttributes
import com.obnerex.community.sdk.getPref
import com.obnerex.community.service.UserManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

/**
 * The session lock used while biometrics v2 is off: when the connected app enables biometric
 * login, a return to the main screen after the app stayed in the background past the timeout asks
 * for the device credential (biometric, PIN, pattern or password) before the session shows again.
 */
class Biometrics(
    application: Application,
    private val sdkManager: SalesforceSDKManager,
    private val userManager: UserManager,
    private val logger: Logger,
    private val markerScope: MarkerScope<GlobalMarker>,
) {
    /**
     * Set when the background time reaches the timeout. Cleared by a passed check, by sign-out, or
     * when the device has no credential.
     */
    private var locked = false
    /**
     * True while the credential screen is open, so another start of the main screen during the
     * prompt launches no second one.
     */
    private var validating = false
    /**
     * Held weakly so the observer keeps no finished activity alive. It is the activity whose task
     * a failed check sends to the back.
     */
    private var activeActivity: WeakReference<Activity>? = null

    val biometricLifecycleObserver: Application.ActivityLifecycleCallbacks? =
        object : Application.ActivityLifecycleCallbacks, BgTimer by BgTimerImpl(application.globalData) {
            override fun onActivityStarted(activity: Activity) {
                // For example, with a timeout of 900000 ms, a timeInBackgroundMs of 1200000 sets
                // the lock, while 600000 leaves it as it was.
                if (timeInBackgroundMs >= ShowLoginActivityObserver.showLoginActivityTimeoutConnectedAppAttr) {
                    locked = true
                }
                // Cleared after the check so the same background period is not measured again at
                // the next start.
                stopTimeMs = 0L
                // Only the main screen prompts. Other activities start with the lock left in
                // place.
                if (activity is CommunitiesWebviewActivity) validateBiometrics(activity)
            }

            override fun onActivityStopped(activity: Activity) {
                // Every stopped activity stamps the time again, so the background period counts
                // from the last stop.
                stopTimeMs = GlobalServices.getNowInMs()
            }

            override fun onActivityResumed(activity: Activity) {
                activeActivity = WeakReference(activity)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }

    /** A signed-out session has nothing left to lock. */
    fun listenForSessionUpdates(activity: CommunitiesWebviewActivity) {
        activity.launch {
            // Only a false value acts on the lock; signing in never sets it.
            userManager.isLoggedIn.collect { if (!it) locked = false }
        }
    }

    /**
     * Asks for the device credential when the session is locked; the answer comes back in
     * [handleDeviceCredentialsRequest].
     */
    fun validateBiometrics(activity: Activity) {
        // Returns early when unlocked, already prompting, with biometric login off, or with no
        // signed-in account.
        if (!locked || validating || !isEnabled() || sdkManager.userAccountManager.currentUser == null) return
        val keyguardManager = activity.getSystemService(KeyguardManager::class.java)
        // A missing keyguard manager counts as a device without a credential.
        if (keyguardManager?.isDeviceSecure != true) {
            logger.i("Biometric login is enabled but the device has no credential set: not locking")
            locked = false
            return
        }
        // Set before the intent starts; handleDeviceCredentialsRequest clears it and closes the
        // Biometric marker started next.
        validating = true
        markerScope.start(GlobalMarker.Biometric)
        markerScope.mark(GlobalMarker.BiometricsUsedLegacyFallback)
        @Suppress("DEPRECATION")
        activity.startActivityForResult(
            keyguardManager.createConfirmDeviceCredentialIntent(
                activity.getString(com.obnerex.community.l10n.R.string.confirm_biometrics_title),
                activity.getString(R.string.biometrics_device_credential_description, activity.getString(R.string.app_name)),
            ),
            DEVICE_CREDENTIALS_REQUEST_CODE,
        )
    }

    /** A refused or cancelled check keeps the session locked and moves the app to the background. */
    fun handleDeviceCredentialsRequest(resultCode: Int) {
        validating = false
        // Any result other than RESULT_OK, such as RESULT_CANCELED from Back, keeps the session
        // locked.
        locked = resultCode != Activity.RESULT_OK
        markerScope.end(GlobalMarker.Biometric)
        markerScope.mark(GlobalMarker.BiometricAuthentication) {
            setAttributes("isAccessGranted" to !locked, "fallbacksEnabled" to true)
        }
        logger.i("Device credential check ${if (locked) "failed" else "passed"}")
        // If the activity is gone, nothing is moved and the app stays in front.
        if (locked) activeActivity?.get()?.moveTaskToBack(true)
    }

    /**
     * A missing preference, or any value other than "true" in any letter case, reads as off.
     */
    private fun isEnabled() = getPref(ENABLE_BIOMETRIC_LOGIN)?.toBoolean() ?: false

    companion object {
        const val ENABLE_BIOMETRIC_LOGIN = "ENABLE_BIOMETRIC_LOGIN"
        /**
         * Request code of the credential intent, which tells its result apart in the activity.
         */
        const val DEVICE_CREDENTIALS_REQUEST_CODE = 70
    }
}
