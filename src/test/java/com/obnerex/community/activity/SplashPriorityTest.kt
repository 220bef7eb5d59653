/*
 * Pins the order of splash errors. compareTo gives 0 among the blocking errors, each blocking
 * error ranks above SurfaceApiDisabled, SurfaceApiDisabled ranks above LoadingTimedOut, and every
 * error ranks above null. Both directions of each pair are asserted, so compareTo must agree from
 * either side.
 */
package com.obnerex.community.activity

import com.obnerex.community.splash.Stage.Error
import com.obnerex.community.testurl.TestConnectionResult
import com.obnerex.community.webview.WebkitManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SplashPriorityTest {
    @Test
    fun `blocking errors outrank a disabled API, which outranks a time-out, the only error the page's callback clears`() {
        val blocking = listOf(
            Error.TestConnectionError(TestConnectionResult.Error.UnknownHost),
            Error.NetworkConnectivityLost,
            Error.PrecheckFailed,
            Error.WebkitVersionTooLow(WebkitManager.Version.Invalid(84, 83)),
        )
        val all = blocking + Error.SurfaceApiDisabled + Error.LoadingTimedOut
        all.forEach { assertTrue("$it is the first error", it > null) }
        for (a in blocking) {
            blocking.forEach { b -> assertEquals(0, a.compareTo(b)) }
            assertTrue(a > Error.SurfaceApiDisabled && Error.SurfaceApiDisabled < a)
            assertTrue(a > Error.LoadingTimedOut && Error.LoadingTimedOut < a)
        }
        assertTrue(Error.SurfaceApiDisabled > Error.LoadingTimedOut && Error.LoadingTimedOut < Error.SurfaceApiDisabled)
        // filter keeps the list's order, so any other dismissable error would make the result
        // differ from this one-item list.
        assertEquals(listOf(Error.LoadingTimedOut), all.filter { it.isDismissableByJavaScriptCallback() })
    }
}
