/*
 * Turns one splash Stage into side effects on the webview activity: showing the splash or the
 * content, updating the anchored loading bar, and marking or ending GlobalMarker timers. The
 * highestErrorSeen reference is held outside this object, so the recorded error outlives a single
 * stage until a Start stage clears it. A success that follows a recorded error which is
 * dismissable by the JavaScript callback adds a "community loaded" message on the ux-check bar.
 * Several error branches finish by throwing, so whoever runs handleStage gets an exception instead
 * of normal completion.
 */
package com.obnerex.community.activity

import com.google.android.material.snackbar.Snackbar
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.errorcheck.UxCheckSnackbar
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import com.obnerex.community.l10n.R
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.StartMode
import com.obnerex.community.splash.AnchoredSnackbar
import com.obnerex.community.splash.Stage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Built for a single stage; all state that must carry across stages lives in the shared
 * highestErrorSeen holder.
 */
internal class SplashStageFlow(
    private val stage: Stage,
    private val highestErrorSeen: Ref.ObjectRef<Stage.Error?>,
    private val activity: CommunitiesWebviewActivity,
    private val anchoredBar: AnchoredSnackbar,
    private val uxCheckBar: UxCheckSnackbar,
) {

    /**
     * Suspends while the ux-check bar is shown, dismissed or delayed, so the caller's coroutine is
     * held until the message steps finish or an exception is thrown.
     */
    suspend fun handleStage() {
        when (stage) {
            is Stage.Start -> highestErrorSeen.element = null
            is Stage.Loading -> {
                // LoadingPhase1 to LoadingPhase4 differ only in the label text and in the tab
                // refresh in phase 3; showIfNotShown keeps repeated phases from showing the bar
                // twice.
                activity.mark(GlobalMarker.CommunitySplashShown, MarkUserAttributes)
                activity.start(GlobalMarker.SplashLoad, mode = StartMode.IfNotStarted)
                activity.showSplash()
            }
            is Stage.LoadingPhase1 -> {
                anchoredBar.updateText(R.string.splash_loading_label_delay_1)
                anchoredBar.showIfNotShown()
                anchoredBar.showLoadingIndicator()
            }
            is Stage.LoadingPhase2 -> {
                anchoredBar.updateText(R.string.splash_loading_label_delay_2)
                anchoredBar.showIfNotShown()
                anchoredBar.showLoadingIndicator()
            }
            is Stage.LoadingPhase3 -> {
                activity.nativeNavigationManager.refreshOriginTabOnlyIfFinished()
                anchoredBar.updateText(R.string.splash_loading_label_delay_3)
                anchoredBar.showIfNotShown()
                anchoredBar.showLoadingIndicator()
            }
            is Stage.LoadingPhase4 -> {
                anchoredBar.updateText(R.string.splash_loading_label_delay_4)
                anchoredBar.showIfNotShown()
                anchoredBar.showLoadingIndicator()
            }
            is Stage.LastTryLoading -> {
                // The last try swaps the label for a retry button that restarts the activity, and
                // it does not touch the loading indicator.
                anchoredBar.showActionButton(
                    title = R.string.splash_retry_button_title,
                    message = R.string.splash_loading_label_delay_5,
                    action = RestartActivity(activity)
                )
                anchoredBar.showIfNotShown()
            }
            is Stage.Success.JavaScriptCallbackInvoked -> {
                // Passing null here, unlike the Error passed on timeout below, records the session
                // load as succeeded.
                GlobalServices.userManager.resetSessionRefreshFallbackCriteria(null)
                activity.mark(GlobalMarker.CommunityJavaScriptCallbackInvoked)
                anchoredBar.dismiss()
                activity.mark(GlobalMarker.CommunitySplashHidden)
                activity.end(GlobalMarker.SplashLoad, EndUserAttributes)
                activity.end(GlobalMarker.AppColdStart, EndUserAttributes)
                activity.end(GlobalMarker.CommunityLoad, EndUserAttributes)
                // The snapshot mark is only recorded when the SNAPSHOT_DETECTION flag is on.
                if (LibraryFeatureFlagsService.featureFlags.getValue(FeatureFlagName.SNAPSHOT_DETECTION)) {
                    activity.mark(GlobalMarker.SnapshotDetection, MarkSnapshotDetection)
                }
                activity.showContent()
                activity.requestGuestNotifications()
                // Only if a recorded error exists and isDismissableByJavaScriptCallback returns
                // true: wait for the current ux-check bar to go away, pause 500 ms, then show the
                // success message, so the two bars never overlap.
                highestErrorSeen.element?.takeIf { it.isDismissableByJavaScriptCallback() }?.let {
                    activity.mark(GlobalMarker.CommunityLoadedAfterTimeout, MarkUserAttributes)
                    uxCheckBar.awaitDismiss()
                    delay(500L)
                    showCommunityLoaded()
                }
            }
            is Stage.Success.WebPageLoadDoneCallbackInvoked -> {
                activity.end(GlobalMarker.CommunityFullLoad, EndUserAttributes)
            }
            is Stage.Error -> when {
                // An error that compares lower than the recorded one is dropped; an equal or
                // higher one, or any error when nothing is recorded, is handled and replaces the
                // record.
                stage < highestErrorSeen.element -> {
                    // We've already seen a higher priority error, so ignore this one.
                }
                else -> {
                    highestErrorSeen.element = stage
                    when (stage) {
                        is Stage.Error.LoadingTimedOut -> {
                            activity.end(GlobalMarker.SplashLoad, EndWebBootstrapTimedOut)
                            activity.end(GlobalMarker.AppColdStart, EndWebBootstrapTimedOut)
                            activity.end(GlobalMarker.CommunityLoad, EndWebBootstrapTimedOut)
                            activity.end(GlobalMarker.CommunityFullLoad, EndWebBootstrapTimedOut)
                            // Ends all four load timers with the timeout attributes before the
                            // failure is reported, then shows content, waits one second and shows
                            // the not-loaded message before throwing.
                            GlobalServices.userManager.resetSessionRefreshFallbackCriteria(Error("WebBootstrapTimedOut"))
                            anchoredBar.dismiss()
                            activity.showContent()
                            delay(1000L)
                            showNotLoaded()
                            // Thrown only after showNotLoaded returns, so the retry signal follows
                            // the user-facing message.
                            throw ShouldRetryException()
                        }
                        is Stage.Error.SurfaceApiDisabled -> {
                            activity.markWarn(GlobalMarker.CommunitySplashHiddenSurfaceApiDisabled)
                            activity.end(GlobalMarker.SplashLoad, EndSurfaceApiDisabled)
                            activity.end(GlobalMarker.CommunityLoad, EndSurfaceApiDisabled)
                            activity.end(GlobalMarker.CommunityFullLoad, SurfaceApiDisabledEventEnd)
                            anchoredBar.dismiss()
                            activity.showContent()
                            delay(1000L)
                            showApiDisabled()
                        }
                        is Stage.Error.NetworkConnectivityLost -> {
                            // Only the cold-start timer is ended, and no exception is thrown, so
                            // later stages still run after connectivity loss.
                            activity.end(GlobalMarker.AppColdStart, NoNetworkConnectivityEventEnd)
                            activity.showSplash()
                            anchoredBar.showIfNotShown()
                            anchoredBar.showActionButton(R.string.splash_retry_button_title, R.string.splash_device_offline, action = RestartActivity(activity))
                        }
                        is Stage.Error.PrecheckFailed -> {
                            activity.showSplash()
                            anchoredBar.showIfNotShown()
                            anchoredBar.showActionButton(R.string.splash_retry_button_title, R.string.splash_please_retry_label, action = RestartActivity(activity))
                            // Stops further stage handling while the retry button stays visible.
                            throw StopStagesException()
                        }
                        is Stage.Error.WebkitVersionTooLow -> {
                            activity.markWarn(GlobalMarker.CommunityWebkitUpgradeShown)
                            anchoredBar.dismiss()
                            // The invalid version is put into the view model before the WebKit
                            // screen is shown.
                            activity.viewModel.invalidWebkitVersion.value = stage.invalidVersion
                            activity.showInvalidWebKit()
                            throw StopStagesException()
                        }
                        is Stage.Error.TestConnectionError -> {
                            activity.showSplash()
                            anchoredBar.showIfNotShown()
                            // The text update is passed as the action of hideLoadingIndicator
                            // rather than applied directly.
                            anchoredBar.hideLoadingIndicator(action = SnackbarErrorTextUpdate(anchoredBar, stage))
                            throw StopStagesException()
                        }
                        else -> Unit
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Success mode and a long duration are set before awaitShow, so the shown bar already has
     * both.
     */
    private suspend fun showCommunityLoaded() {
        uxCheckBar.setModeSuccess(activity.getString(R.string.ux_check_community_loaded))
        // The duration is passed on to the bar before it is shown.
        uxCheckBar.setDuration(Snackbar.LENGTH_LONG)
        uxCheckBar.awaitShow()
    }

    /**
     * Uses awaitRestart, with the activity, in place of awaitShow.
     */
    private suspend fun showNotLoaded() {
        uxCheckBar.setModeMessage(activity.getString(R.string.ux_problem_community_not_loaded))
        uxCheckBar.awaitRestart(activity)
    }

    /**
     * Shows the API-disabled message and suspends until awaitShow returns.
     */
    private suspend fun showApiDisabled() {
        uxCheckBar.setModeMessage(activity.getString(R.string.ux_problem_api_access_disabled))
        uxCheckBar.awaitShow()
    }
}
