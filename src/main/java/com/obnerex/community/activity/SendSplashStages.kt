/*
 * Relays splash stages into a coroutine producer. The caller's suspend callbacks and timing go
 * unchanged into produceSplashStages. Each stage it yields is logged by class name and then sent
 * downstream in arrival order.
 */
package com.obnerex.community.activity

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.splash.Stage
import com.obnerex.community.splash.Timing
import com.obnerex.community.splash.produceSplashStages
import com.obnerex.community.testurl.TestConnectionResult
import com.obnerex.community.webview.WebkitManager
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow

suspend fun ProducerScope<Stage>.sendSplashStages(
    awaitWebkitVersion: suspend () -> WebkitManager.Version,
    awaitAccessResult: suspend () -> AccessFaultManager.AccessResult,
    hasNetworkFlow: suspend () -> Flow<Boolean>,
    awaitPreloadCheck: suspend () -> Boolean,
    testBaseDocumentConnection: suspend () -> TestConnectionResult,
    awaitCommunityLoaded: suspend () -> Unit,
    timing: Timing,
    awaitFullCommunityLoaded: suspend () -> Unit
) {
  for (stage in produceSplashStages(
      awaitWebkitVersion,
      awaitAccessResult,
      hasNetworkFlow,
      awaitPreloadCheck,
      testBaseDocumentConnection,
      awaitCommunityLoaded,
      timing,
      awaitFullCommunityLoaded
  )) {
    // Only the stage's simple class name is logged, so stage contents never reach the log.
    GlobalServices.logger.i("At stage ${stage::class.java.simpleName}")
    // The send call may suspend until the receiver has room, so the log line can come before
    // delivery.
    send(stage)
  }
}
