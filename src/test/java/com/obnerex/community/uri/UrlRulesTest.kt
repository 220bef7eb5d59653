package com.obnerex.community.uri

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.service.AppServices
import com.salesforce.androidsdk.util.AuthConfigUtil
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherUrlManagementCompat
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bundled configuration's urlManagement rules, as the WebView clients match links through them. */
@RunWith(RobolectricTestRunner::class)
class UrlRulesTest {
    /**
     * With no auth config, only the configuration's rules and the site's own sign-in pages apply.
     */
    private fun match(url: String, authConfig: AuthConfigUtil.MyDomainAuthConfig? = null) =
        MatchLocation2.match(URI(url), authConfig)

    @Test
    fun `links go where the configuration's rules, the sign-in pages and their scheme say`() {
        // The site is the bundled configuration's first server.
        val site = AppServices.facade.servers.first().url.trimEnd('/')
        assertEquals(Location2.Managed.WithinApp(URI("$site/topics")), match("$site/topics"))
        // Logout pages are on the site too, and win over withinApp.
        assertEquals(Location2.Managed.Logout(URI("$site/secur/logout.jsp?x=1")), match("$site/secur/logout.jsp?x=1"))
        assertEquals(Location2.Managed.External(URI("mailto:a@example.com")), match("mailto:a@example.com"))
        assertEquals(Location2.Managed.ExternalBrowser(URI("$site/external-browser/a")), match("$site/external-browser/a"))
        assertEquals(Location2.Managed.InAppBrowser(URI("https://example.com/in-app-browser/a")), match("https://example.com/in-app-browser/a"))
        assertEquals(Location2.Managed.SharedCookie(URI("$site/shared-cookie/a")), match("$site/shared-cookie/a"))
        // A rule must match the whole URL, not a part of it; another host then opens outside.
        assertEquals(Location2.Managed.ExternalBrowser(URI("https://example.com/?u=mailto:a")), match("https://example.com/?u=mailto:a"))

        // Sign-in pages go to the front door; other links no rule covers go by their scheme.
        assertEquals(Location2.FrontDoor, match("$site/secur/frontdoor.jsp?sid=1"))
        assertEquals(Location2.FrontDoor, match("$site/login"))
        val sso = AuthConfigUtil.MyDomainAuthConfig(JSONObject("""{"AuthProviders":[{"SsoUrl":"https://idp.example.com/sso?app=1"}]}"""))
        // The SSO URL matches on scheme, host and path, ignoring the query: other=2 still matches
        // the provider's app=1.
        assertEquals(Location2.FrontDoor, match("https://idp.example.com/sso?other=2", sso))
        // Without the auth config, the same URL is just another host.
        assertEquals(Location2.Managed.ExternalBrowser(URI("https://idp.example.com/sso")), match("https://idp.example.com/sso"))
        assertEquals(Location2.Managed.External(URI("market://details?id=x")), match("market://details?id=x"))
        // about:blank stays within the app.
        assertEquals(Location2.Managed.WithinApp(URI("about:blank")), match("about:blank"))

        // Rules set for another site replace the configuration's; a malformed one matches nothing.
        GlobalServices.urlManagementRepository.update(
            PublisherUrlManagementCompat(listOf("https://other\\.example\\.com/.*"), emptyList(), emptyList(), emptyList(), emptyList(), listOf("(")),
        )
        // The replacing rules now apply: other.example.com stays within the app. The malformed "("
        // pattern did not stop the update.
        assertEquals(Location2.Managed.WithinApp(URI("https://other.example.com/a")), match("https://other.example.com/a"))
        // The configuration's in-app-browser rule is gone, so this URL falls back to the external
        // browser.
        assertEquals(Location2.Managed.ExternalBrowser(URI("https://example.com/in-app-browser/a")), match("https://example.com/in-app-browser/a"))
    }
}
