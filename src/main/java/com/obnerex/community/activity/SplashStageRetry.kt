package com.obnerex.community.activity

import com.obnerex.community.errorcheck.UxCheckSnackbar
import com.obnerex.community.splash.AnchoredSnackbar
import com.obnerex.community.splash.Stage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.job

/**
 * Handles [newStage] of a splash run; an error in the previous [stage] is the one the new stage
 * is ranked against.
 */
internal fun CommunitiesWebviewActivity.startSplashRetry(
    stage: Stage?,
    progressSnackbar: AnchoredSnackbar,
    uxCheckSnackbar: UxCheckSnackbar,
    newStage: Stage,
): Flow<Unit> = SplashStageHandler(
    highestErrorSeen = Ref.ObjectRef<Stage.Error?>().apply { element = stage as? Stage.Error },
    activity = this,
    anchoredBar = progressSnackbar,
    uxCheckBar = uxCheckSnackbar,
).handle(newStage)
    // A stop ends the whole run, not only this stage's handling: the merge that handles the stages
    // is cancelled, so later stages (a page that still loads) change nothing.
    .catch { if (it is StopStagesException) currentCoroutineContext().job.parent?.cancel(it) else throw it }
