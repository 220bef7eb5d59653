/*
 * Runs the splash phase of the community webview activity. It sets the default timeouts, ranks
 * splash errors, handles recovery from a failed UX check, and switches the view model's experience
 * between splash, content and invalid-webkit states. startSplash launches a coroutine that turns
 * the stages sent by sendSplashStages into flows through startSplashRetry. Each call gets the
 * previous stage, held in a local variable that lives for the whole collection. retryWhen lets
 * shouldRetry decide whether a failure restarts the sequence.
 */
package com.obnerex.community.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.asFlow
import com.google.android.material.snackbar.Snackbar
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.sendBroadcastWithPackage
import com.obnerex.community.biometricsv2.BiometricFacadeHelper
import com.obnerex.community.errorcheck.UxCheckSnackbar
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import com.obnerex.community.l10n.R
import com.obnerex.community.marker.CommunityLogoutReason
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.scopes.NetworkScope
import com.obnerex.community.service.AppServices
import com.obnerex.community.splash.AnchoredSnackbar
import com.obnerex.community.splash.Stage
import com.obnerex.community.splash.Timing
import com.obnerex.community.testurl.TestConnectionResult
import com.obnerex.community.utils.AppUtils
import com.obnerex.community.webview.WebkitManager
import com.salesforce.androidsdk.auth.OAuth2
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect

/**
 * Default timing that startSplash passes on to sendSplashStages; soft is the only value that
 * differs from the rest.
 */
val SPLASH_TIMING = Timing(
    soft = 5_000,
    hard = 15_000,
    connectedSoft = 15_000,
    connectedHard = 15_000,
    apiHard = 15_000,
    issueCheck = 15_000
)

/**
 * A lower number means a more important error. compareTo makes a priority-1 error compare greater
 * than a priority-3 one.
 */
private val Stage.Error.priority: Int
    get() = when (this) {
        is Stage.Error.TestConnectionError,
        Stage.Error.NetworkConnectivityLost,
        Stage.Error.PrecheckFailed,
        is Stage.Error.WebkitVersionTooLow -> 1
        Stage.Error.SurfaceApiDisabled -> 2
        Stage.Error.LoadingTimedOut -> 3
    }

/**
 * Any error compares greater than no error. Tracing TestConnectionError against LoadingTimedOut:
 * other.priority 3 > 1, so the result is 1 and the connection error wins.
 */
internal operator fun Stage.Error.compareTo(other: Stage.Error?): Int = when {
    other == null -> 1
    other.priority < priority -> -1
    other.priority > priority -> 1
    else -> 0
}

/**
 * Only LoadingTimedOut has priority 3, so it is the only error this returns true for.
 */
internal fun Stage.Error.isDismissableByJavaScriptCallback(): Boolean = priority >= 3

/**
 * Suspends until the user acts on the snackbar and it is dismissed. On Publisher builds it then
 * returns normally. Build types other than Playground and Publisher return at once without
 * waiting.
 */
internal suspend fun UxCheckSnackbar.awaitRestart(activity: CommunitiesWebviewActivity) {
    when (GlobalServices.facade.buildTypeX) {
        is BuildTypeX.Playground -> {
            awaitAction(
                activity.getString(R.string.ux_check_recover_go_back),
                activity.getString(R.string.ux_problem_playground_community_not_loaded)
            )
            awaitDismiss()
            // The selector activity is started by class name string, so a rename of that class is
            // not caught at compile time.
            AppServices.startActivity(
                "com.obnerex.community.activity.PlaygroundSelectorActivity",
                activity
            )
            // Ends stage processing instead of returning, because the user has been sent to
            // another activity.
            throw StopStagesException()
        }
        is BuildTypeX.Publisher -> {
            awaitAction(
                activity.getString(R.string.ux_check_recover_retry),
                activity.getString(R.string.ux_problem_community_not_loaded)
            )
            awaitDismiss()
            // After the reload, control returns to the caller, which can continue with its stages.
            activity.reloadCommunity()
        }
        else -> Unit
    }
}

/**
 * Opens the Chrome listing in the Play Store app, or on the Play Store website when no app handles
 * the market scheme.
 */
fun CommunitiesWebviewActivity.openWebkitOnPlayStore() {
    try {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + "com.android.chrome")
            )
        )
    } catch (e: ActivityNotFoundException) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + "com.android.chrome")
            )
        )
    }
}

internal fun CommunitiesWebviewActivity.showInvalidWebKit() {
    // Setting the experience is the only thing that makes the invalid-webkit screen appear.
    viewModel.experience.value = Experience.InvalidWebkit
}

/**
 * Dismisses the splash. For a logged-in user it also starts the biometric, permission, geofence,
 * push and network-settings steps.
 */
fun CommunitiesWebviewActivity.showContent() {
    //Hide Splash Screen
    viewModel.experience.value = Experience.SplashDismissed

    // The null check compares with true, so an unset value counts as logged out.
    if (GlobalServices.userManager.isLoggedIn.value == true) {
        BiometricFacadeHelper.instance.showBiometrics(this)

        afterLoginPermissions.requestLoginPermissions(this)

        // register for geofence push once we have a logged in account
        GlobalServices.marketingCloudManager.registerForGeofencePushIfNeeded(unifiedLocationPermission, this)

        // enable push notifications
        if (GlobalServices.facade.marketingCloudPushes.isNotEmpty()) {
            // Push is enabled only when pushes are configured, and the current notification
            // permission state is passed along.
            GlobalServices.marketingCloudManager.enablePush(AppUtils.isPostNotificationPermissionGranted(this))
        }

        //Retrieve Network settings
        BackgroundScope.launch {
            // Runs on BackgroundScope, so fetching network settings does not delay showing the
            // content.
            GlobalServices.connectedAppSettings.retrieveNetworkSettings(GlobalServices.userManager.restClient)
        }
    }

    // Asks the navigation component to refresh background tabs when the guest tab-change flag is
    // on.
    if (LibraryFeatureFlagsService.featureFlags.getValue(FeatureFlagName.AUTH_GUEST_TAB_CHANGE)) {
        sendBroadcastWithPackage(
            "com.obnerex.community.navigation.updatebackgroundtabs"
        )
    }
}

internal fun CommunitiesWebviewActivity.showSplash() {
    viewModel.experience.value = Experience.Splash
}

/**
 * Each await step is a parameter with a default, so callers can replace any step and the timing.
 */
fun CommunitiesWebviewActivity.startSplash(
    awaitCommunityLoaded: suspend () -> Unit = {
        navigationPosition.first().awaitVisuallyReady()
    },
    awaitFullCommunityLoaded: suspend () -> Unit = {
        navigationPosition.first().awaitJSReady()
    },
    awaitWebkitVersion: suspend () -> WebkitManager.Version = { GlobalServices.webKitManager.getVersion() },
    awaitAccessResult: suspend () -> AccessFaultManager.AccessResult = {
        val accessResult = GlobalServices.accessFaultManager.performApiAccessCheck()
        if (GlobalServices.userManager.isLoggedIn.value == true && accessResult is AccessFaultManager.AccessResult.FAIL) {
            // A failed API access check logs out a signed-in user. The result is still returned,
            // so the stage sequence sees the failure too.
            GlobalServices.userManager.logout(
                null,
                false,
                CommunityLogoutReason(
                    logoutReason = OAuth2.LogoutReason.UNEXPECTED_RESPONSE,
                    errorCode = accessResult.code,
                    errorReason = accessResult.accessMessage(),
                )
            )
        }
        accessResult
    },
    hasNetworkFlow: suspend () -> Flow<Boolean> = { GlobalServices.networkConnectivity.isOnline() },
    awaitPreloadCheck: suspend () -> Boolean = { viewModel.isPreloadCheckSuccessful().asFlow().first() },
    testBaseDocumentConnection: suspend () -> TestConnectionResult =
        { withContext(NetworkScope.coroutineContext) { checkBaseDocumentConnection() } },
    timing: Timing = SPLASH_TIMING,
): Job = launch {
    // Both snackbars are created once per launch and shared by every stage.
    val progressSnackbar = AnchoredSnackbar.make(binding.coordinator, Snackbar.LENGTH_INDEFINITE)
    val uxCheckSnackbar = UxCheckSnackbar.make(this, binding.coordinator)
    // Holds the stage seen before the current one. Because also runs right after startSplashRetry
    // returns its flow, the next emission receives this one as its previous stage.
    var stage: Stage? = null
    // channelFlow lets sendSplashStages send stages from concurrent coroutines. flatMapMerge
    // collects the flow for each stage concurrently. A retry restarts this whole chain but keeps
    // the last stage in the variable above.
    channelFlow { sendSplashStages(
        awaitWebkitVersion = awaitWebkitVersion,
        awaitAccessResult = awaitAccessResult,
        hasNetworkFlow = hasNetworkFlow,
        awaitPreloadCheck = awaitPreloadCheck,
        testBaseDocumentConnection = testBaseDocumentConnection,
        awaitCommunityLoaded = awaitCommunityLoaded,
        timing = timing,
        awaitFullCommunityLoaded = awaitFullCommunityLoaded,
    ) }
        .flatMapMerge { newStage ->
            startSplashRetry(
                stage = stage,
                progressSnackbar = progressSnackbar,
                uxCheckSnackbar = uxCheckSnackbar,
                newStage = newStage,
            ).also { stage = newStage }
        }
        .retryWhen { cause, attempt ->
            shouldRetry(this, cause, attempt)
        }.collect()
}
