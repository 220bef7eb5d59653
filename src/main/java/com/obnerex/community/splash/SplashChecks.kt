package com.obnerex.community.splash

import com.obnerex.community.faultcheck.AccessFaultManager.AccessResult
import com.obnerex.community.webview.WebkitManager.Version
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay

/**
 * Sends the loading hints while the first page loads; the caller cancels it once a result is
 * known.
 */
internal suspend fun showProgress(channel: SendChannel<Stage>, timing: Timing) {
    channel.send(Stage.Loading)
    // Each wait follows the previous stage, so the second waits hard minus soft. For example, soft
    // 5 s and hard 12 s send Phase1 at 5 s and Phase2 at 12 s.
    listOf(
        timing.soft to Stage.LoadingPhase1,
        timing.hard - timing.soft to Stage.LoadingPhase2,
        timing.connectedSoft to Stage.LoadingPhase3,
        timing.connectedHard to Stage.LoadingPhase4,
        timing.issueCheck to Stage.LastTryLoading,
    ).forEach { (wait, stage) ->
        delay(wait)
        channel.send(stage)
    }
}

/**
 * Returns false, after sending SurfaceApiDisabled, when the site answers that its API access is
 * off. A check that fails or takes too long counts as access.
 */
internal suspend fun checkSurfaceApi(
    timing: Timing,
    awaitAccessResult: suspend () -> AccessResult,
    showProgress: Job,
    channel: SendChannel<Stage>,
): Boolean {
    val result = silentTimeout(timing.apiHard, null) { awaitAccessResult() }
    if (result !is AccessResult.NOACCESS) return true
    showProgress.cancel()
    channel.send(Stage.Error.SurfaceApiDisabled)
    return false
}

/**
 * Waits for the page to become visually ready. When that takes too long the load is reported as
 * timed out, unless the API check explains it, and the page is still waited for.
 */
internal suspend fun checkCommunityLoad(
    timing: Timing,
    awaitCommunityLoaded: suspend () -> Unit,
    showProgress: Job,
    channel: SendChannel<Stage>,
    surfaceApi: Deferred<Boolean>,
) {
    // start makes a lazily built check run alongside the page wait, not only when a time-out needs
    // it.
    surfaceApi.start()
    val loaded = silentTimeout(timing.cumulativeTimeoutMs, false) {
        awaitCommunityLoaded()
        true
    }
    showProgress.cancel()
    if (!loaded) {
        // On a time-out, the time-out is shown unless the API check failed. The wait then goes on
        // with no limit, and success is sent only once the page is ready.
        if (surfaceApi.await()) channel.send(Stage.Error.LoadingTimedOut)
        awaitCommunityLoaded()
    }
    channel.send(Stage.Success.JavaScriptCallbackInvoked)
}

/**
 * Returns false, after sending WebkitVersionTooLow, when the WebView is too old for the site. A
 * version that is not known in time counts as valid.
 */
internal suspend fun checkWebkit(
    timing: Timing,
    awaitWebkitVersion: suspend () -> Version,
    showProgress: Job,
    channel: SendChannel<Stage>,
): Boolean {
    val version = silentTimeout(timing.hard, null) { awaitWebkitVersion() }
    if (version !is Version.Invalid) return true
    showProgress.cancel()
    channel.send(Stage.Error.WebkitVersionTooLow(version))
    return false
}
