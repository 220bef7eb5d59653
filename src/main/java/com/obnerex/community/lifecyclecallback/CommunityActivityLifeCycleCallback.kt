/*
 * Acts as one activity lifecycle listener that sets or clears the window's secure flag whenever an
 * activity is created. It forwards each lifecycle event to one of two biometric observers,
 * choosing between them per event. It also records in companion state whether any activity has
 * reached resumed, and that flag gates event publishing. publishAllLogs first marks whether UI was
 * available, then publishes analytics events for a logged-in user only when the false-logins flag
 * is off or an activity has resumed. The resumed flag is only ever set to true, so once set it
 * stays true for the life of the companion object.
 */
package com.obnerex.community.lifecyclecallback

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.WindowManager
import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.setAttributes
import com.obnerex.community.model.User
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager

/**
 * The constructor is private and the companion creates the only instance, so all registrations
 * share that object and the companion state.
 */
class CommunityActivityLifeCycleCallback private constructor() : Application.ActivityLifecycleCallbacks {

    companion object {

        val instance = CommunityActivityLifeCycleCallback()

        // Becomes true once any activity has reached the resumed state.
        var hasActivityBeenResumed: Boolean = false
            private set

        /**
         * When the FALSE_LOGINS flag is off this returns true regardless of UI. When it is on, it
         * stays false until onActivityResumed has run once. For example, with the flag on and no
         * activity resumed yet, it returns false.
         */
        fun shouldPublish(): Boolean {
            return !LibraryFeatureFlagsService.featureFlags.getValue(FeatureFlagName.FALSE_LOGINS)
                    || hasActivityBeenResumed
        }

        fun publishAllLogs(user: User): Boolean {
            // The marker is recorded on every call, before the user and gating checks, so even
            // guest or gated calls leave a trace with the current uiWasAvailable value.
            GlobalServices.markerScope.mark(GlobalMarker.PublishedWithUiAvailable) {
                setAttributes("uiWasAvailable" to hasActivityBeenResumed)
            }
            when {
                user is User.LoggedIn && shouldPublish() -> {
                    val account = UserAccount(user.bundle)
                    // Any Throwable from publishing is caught and logged without the exception
                    // itself, and the result is false. Guests and gated calls also return false
                    // without attempting to publish.
                    return try {
                        SalesforceAnalyticsManager.getInstance(account).publishAllEvents()
                        true
                    } catch (t: Throwable) {
                        GlobalServices.logger.e("Failed publishing events")
                        false
                    }
                }
                else -> return false
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The secure flag is applied before the event is forwarded, so the window state is settled
        // at creation.
        addSnapShotPreventionFlag(activity)
        // The biometrics check is read again on every event, so a change between events can send
        // one activity's later callbacks to the other observer. The fallback path uses null-safe
        // calls, so the event is silently dropped when biometrics or its observer is null.
        val isEnabled = ShowLoginActivityObserver.isBiometricsV2Enabled()
        when {
            isEnabled -> ShowLoginActivityObserver.instance.onActivityCreated(activity, savedInstanceState)
            !isEnabled -> GlobalServices.biometrics?.biometricLifecycleObserver?.onActivityCreated(activity, savedInstanceState)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        val isEnabled = ShowLoginActivityObserver.isBiometricsV2Enabled()
        when {
            isEnabled -> ShowLoginActivityObserver.instance.onActivityStarted(activity)
            !isEnabled -> GlobalServices.biometrics?.biometricLifecycleObserver?.onActivityStarted(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // The flag is set before forwarding, so shouldPublish already sees true even if the
        // observer call fails.
        hasActivityBeenResumed = true
        val isEnabled = ShowLoginActivityObserver.isBiometricsV2Enabled()
        when {
            isEnabled -> ShowLoginActivityObserver.instance.onActivityResumed(activity)
            !isEnabled -> GlobalServices.biometrics?.biometricLifecycleObserver?.onActivityResumed(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        val isEnabled = ShowLoginActivityObserver.isBiometricsV2Enabled()
        when {
            isEnabled -> ShowLoginActivityObserver.instance.onActivityPaused(activity)
            !isEnabled -> GlobalServices.biometrics?.biometricLifecycleObserver?.onActivityPaused(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        val isEnabled = ShowLoginActivityObserver.isBiometricsV2Enabled()
        when {
            isEnabled -> ShowLoginActivityObserver.instance.onActivityStopped(activity)
            !isEnabled -> GlobalServices.biometrics?.biometricLifecycleObserver?.onActivityStopped(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        val isEnabled = ShowLoginActivityObserver.isBiometricsV2Enabled()
        when {
            isEnabled -> ShowLoginActivityObserver.instance.onActivitySaveInstanceState(activity, outState)
            !isEnabled -> GlobalServices.biometrics?.biometricLifecycleObserver?.onActivitySaveInstanceState(activity, outState)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        val isEnabled = ShowLoginActivityObserver.isBiometricsV2Enabled()
        when {
            isEnabled -> ShowLoginActivityObserver.instance.onActivityDestroyed(activity)
            !isEnabled -> GlobalServices.biometrics?.biometricLifecycleObserver?.onActivityDestroyed(activity)
        }
    }

    private fun addSnapShotPreventionFlag(activity: Activity) {
        // FLAG_SECURE, which keeps window contents out of screenshots and recent-app previews, is
        // set only when both the facade setting and the SNAPSHOT_DETECTION flag are true. Passing
        // it as the mask changes only that bit.
        if (GlobalServices.facade.snapshotDetection.enabled && LibraryFeatureFlagsService.featureFlags.getValue(FeatureFlagName.SNAPSHOT_DETECTION)) {
            activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            // Otherwise the bit is cleared explicitly rather than left as is.
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
