/*
 * Emits the splash screen's stages, in order, into a channel. Progress, community-load,
 * JavaScript-load and webkit jobs are created lazily at the start. Each runs only after the
 * network, biometric, preload and connection gates before it pass. The stage helpers get the
 * producer scope as the place to send their stages.
 */
package com.obnerex.community.splash

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometricsv2.CommunitiesBiometricsService
import com.obnerex.community.faultcheck.AccessFaultManager.AccessResult
import com.obnerex.community.splash.Stage.Error.NetworkConnectivityLost
import com.obnerex.community.splash.Stage.Error.PrecheckFailed
import com.obnerex.community.splash.Stage.Error.TestConnectionError
import com.obnerex.community.splash.Stage.Start
import com.obnerex.community.splash.Stage.Success.WebPageLoadDoneCallbackInvoked
import com.obnerex.community.testurl.TestConnectionResult
import com.obnerex.community.webview.WebkitManager.Version
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart.LAZY
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Returns defaultValue instead of throwing when the deadline expires. For example, a 3000 ms
 * timeout on a block that takes 5000 ms yields defaultValue.
 */
internal suspend fun <T> silentTimeout(
    timeout: Long,
    defaultValue: T,
    block: suspend () -> T
) = try {
    withTimeout(timeout) {
        block()
    }
} catch (e: TimeoutCancellationException) {
    defaultValue
}

/**
 * The channel has unlimited capacity, so sending a stage never suspends waiting for the consumer.
 */
fun CoroutineScope.produceSplashStages(
    awaitWebkitVersion: suspend () -> Version,
    awaitAccessResult: suspend () -> AccessResult,
    hasNetworkFlow: suspend () -> Flow<Boolean>,
    awaitPreloadCheck: suspend () -> Boolean,
    testBaseDocumentConnection: suspend () -> TestConnectionResult,
    awaitCommunityLoaded: suspend () -> Unit,
    timing: Timing,
    awaitFullCommunityLoaded: suspend () -> Unit,
): ReceiveChannel<Stage> = produce<Stage>(capacity = Channel.UNLIMITED) {
    // This job is lazy, so progress starts only after the network and biometric waits. The failure
    // paths cancel it.
    val showProgress = launch(start = LAZY) { showProgress(this@produce, timing) }
    val surfaceApi = async(start = LAZY) { checkSurfaceApi(timing, awaitAccessResult, showProgress, this@produce) }
    val communityLoad = launch(start = LAZY) {
        checkCommunityLoad(
            timing,
            awaitCommunityLoaded,
            showProgress,
            this@produce,
            surfaceApi,
        )
    }
    // If the full-load callback doesn't arrive within waitForJavaScriptCallbackMs, the completion
    // stage is never sent.
    val javaScriptLoad = launch(start = LAZY) {
        silentTimeout(
            timing.waitForJavaScriptCallbackMs,
            Unit
        ) {
            awaitFullCommunityLoaded()
            send(WebPageLoadDoneCallbackInvoked)
        }
    }
    val webkit = async(start = LAZY) { checkWebkit(timing, awaitWebkitVersion, showProgress, this@produce) }

    send(Start)

    // NetworkConnectivityLost is sent at most once, and only when offline at the start. The next
    // line then suspends until the flow reports true.
    if (!hasNetworkFlow().first()) {
        send(NetworkConnectivityLost)
    }
    // Wait until the network is available.
    hasNetworkFlow().first { it }

    if (CommunitiesBiometricsService.shouldBlockUrlLoading) {
        GlobalServices.logger.i("show progress blocked on awaitBiometricSuccess")
        GlobalServices.biometricsV2StateManager.awaitBiometricSuccess()
        GlobalServices.logger.i("BiometricSuccess, proceed to show progress")
    }
    showProgress.start()

    // Returning here ends the producer, which closes the channel after PrecheckFailed.
    if (!awaitPreloadCheck()) {
        showProgress.cancel()
        send(PrecheckFailed)
        return@produce
    }

    when (val connection = testBaseDocumentConnection()) {
        is TestConnectionResult.Error -> {
            showProgress.cancel()
            send(TestConnectionError(connection))
        }
        else -> if (webkit.await()) {
            communityLoad.start()
            javaScriptLoad.start()
        }
    }
}
