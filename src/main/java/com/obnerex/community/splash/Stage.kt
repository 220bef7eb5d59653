package com.obnerex.community.splash

import com.obnerex.community.testurl.TestConnectionResult
import com.obnerex.community.webview.WebkitManager

/**
 * What the splash screen shows, as produceSplashStages reports it. Errors rank by severity in
 * SplashExtensions: connectivity, precheck, connection test and webkit first, then a disabled
 * API, then a load time-out.
 */
sealed class Stage {
    object Start : Stage()
    object Loading : Stage()
    /**
     * showProgress sends phases 1 to 4 and then LastTryLoading in this order, one after each wait.
     */
    object LoadingPhase1 : Stage()
    object LoadingPhase2 : Stage()
    object LoadingPhase3 : Stage()
    object LoadingPhase4 : Stage()
    object LastTryLoading : Stage()

    sealed class Success : Stage() {
        /** The page reported it is visually ready. */
        object JavaScriptCallbackInvoked : Success()

        /** The page reported its full load. */
        object WebPageLoadDoneCallbackInvoked : Success()
    }

    sealed class Error : Stage() {
        /**
         * Carries the failing result of the connection test.
         */
        data class TestConnectionError(val error: TestConnectionResult.Error) : Error()
        object NetworkConnectivityLost : Error()
        object PrecheckFailed : Error()
        /**
         * Only an Invalid version, as checkWebkit finds it, can be carried.
         */
        data class WebkitVersionTooLow(val invalidVersion: WebkitManager.Version.Invalid) : Error()
        object SurfaceApiDisabled : Error()
        object LoadingTimedOut : Error()
    }
}
