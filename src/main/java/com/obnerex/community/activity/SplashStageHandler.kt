/*
 * Wraps stage handling in a cold Flow: each collection builds a fresh SplashStageFlow for the
 * given stage and runs it, emitting no values. The highestErrorSeen holder is passed to every
 * flow, so the error priority recorded by one stage applies to the next.
 */
package com.obnerex.community.activity

import com.obnerex.community.errorcheck.UxCheckSnackbar
import com.obnerex.community.splash.AnchoredSnackbar
import com.obnerex.community.splash.Stage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

@Suppress("PackageVisibility")
internal class SplashStageHandler(
    private val highestErrorSeen: Ref.ObjectRef<Stage.Error?>,
    private val activity: CommunitiesWebviewActivity,
    private val anchoredBar: AnchoredSnackbar,
    private val uxCheckBar: UxCheckSnackbar,
) {

    /**
     * Nothing runs until the flow is collected; the flow then completes or fails with whatever
     * handleStage throws.
     */
    fun handle(stage: Stage): Flow<Unit> = flow {
        SplashStageFlow(
            stage = stage,
            highestErrorSeen = highestErrorSeen,
            activity = activity,
            anchoredBar = anchoredBar,
            uxCheckBar = uxCheckBar,
        ).handleStage()
    }
}
