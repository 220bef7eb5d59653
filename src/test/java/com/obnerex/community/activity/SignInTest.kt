/*
 * Follows one sign-in end to end, then two ways out of the login screen. TestHost.signIn posts the
 * credentials and hands the callback to the login WebView. The test then checks the account's
 * community URL, the sid cookie, and the main screen started with COMING_FROM_LOGIN_ACTIVITY,
 * which opens frontdoor.jsp with a sid. A start-page link in the login WebView shows a dialog and
 * starts the NativeLoginError marker until the dialog closes the screen. Back on a login started
 * with RESTART_REQUIRED_IF_CANCELED restarts the main screen without the login flag.
 */
package com.obnerex.community.activity

import android.app.AlertDialog
import android.content.Intent
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.WebView
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.linkTo
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val host = TestHost()

    @Test
    fun `the site's login page signs the user in for the main screen, the start page and back end the login screen`() {
        // Without a trailing slash, this is the form that the account URL, the cookie lookup and
        // the page prefixes below all use.
        val site = host.site.toString().trimEnd('/')
        val login = host.signIn()
        val loginWebView = login.get().findViewById<WebView>(com.salesforce.androidsdk.R.id.sf__oauth_webview)
        assertTrue(shadowOf(loginWebView).lastLoadedUrl.startsWith("$site/services/oauth2/authorize?"))
        assertEquals(site, GlobalServices.sdkManager().userAccountManager.currentUser?.communityUrl)
        assertTrue(CookieManager.getInstance().getCookie(site).orEmpty().contains("sid="))
        assertTrue(login.get().isFinishing)
        val next = shadowOf(login.get()).nextStartedActivity
        assertEquals(CommunitiesWebviewActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("COMING_FROM_LOGIN_ACTIVITY", false))

        // The main screen started by the login opens the site through the front door of the new session
        val main = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, next).setup().get()
        assertTrue(host.idleUntil {
            main.webViews().any { shadowOf(it).lastLoadedUrl.orEmpty().let { u -> u.startsWith("$site/secur/frontdoor.jsp?") && "sid=" in u } }
        })
        assertTrue(GlobalServices.userManager.user is User.LoggedIn)

        // The community start page reached inside the login WebView is an error that closes the login screen
        val again = Robolectric.buildActivity(CommunitiesLoginActivity::class.java).setup().get()
        val webView = again.findViewById<WebView>(com.salesforce.androidsdk.R.id.sf__oauth_webview)
        assertTrue(host.idleUntil { shadowOf(webView).lastLoadedUrl != null })
        // Passes the start page as a main-frame link with a gesture, the same way linkTo hands it
        // to the client.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, linkTo("$site/"))
        assertTrue(host.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        assertTrue(GlobalServices.markerScope.isStarted(GlobalMarker.NativeLoginError))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(host.idleUntil { again.isFinishing })
        // Pressing the dialog's button also ends the marker that was started when the dialog
        // appeared.
        assertFalse(GlobalServices.markerScope.isStarted(GlobalMarker.NativeLoginError))

        // Back leaves the login screen and its task; a main screen it must restart is not told of a sign-in
        val restart = Intent().putExtra(CommunitiesLoginActivity.RESTART_REQUIRED_IF_CANCELED, true)
        val canceledLogin = Robolectric.buildActivity(CommunitiesLoginActivity::class.java, restart).setup()
        assertTrue(canceledLogin.get().onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(canceledLogin.get().isFinishing)
        // The restart intent is read after destroy, once the activity's teardown has run.
        val restarted = shadowOf(canceledLogin.destroy().get()).nextStartedActivity
        assertEquals(CommunitiesWebviewActivity::class.java.name, restarted.component?.className)
        // With true as the default, a missing extra would also fail this check, so the intent must
        // carry COMING_FROM_LOGIN_ACTIVITY set to false.
        assertFalse(restarted.getBooleanExtra("COMING_FROM_LOGIN_ACTIVITY", true))
    }
}
