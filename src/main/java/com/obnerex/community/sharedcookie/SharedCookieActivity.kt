/*
 * Opens a URL of another domain in a plain WebView. The active site's cookies are first copied
 * onto that URL, so the page starts with the site's session.
 */
package com.obnerex.community.sharedcookie

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.obnerex.community.service.AppServices
import com.obnerex.community.uri.Location2

/**
 * Shows a page of another domain that shares the community's session: the community's cookies
 * are copied onto the page's URL before it loads.
 */
class SharedCookieActivity : AppCompatActivity() {

    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the URL extra the activity closes at once and creates no WebView.
        val url = intent.getStringExtra(EXTRA_URL) ?: return finish()

        val cookieManager = CookieManager.getInstance()
        // getCookie gives one string such as "sid=abc; lang=en". Splitting it on ";" and trimming
        // sets sid=abc and lang=en on the target URL before loadUrl runs. With no active site, or
        // no cookies, nothing is copied.
        AppServices.sites.active.value?.url
            ?.let { cookieManager.getCookie(it) }
            ?.split(";")
            ?.forEach { cookieManager.setCookie(url, it.trim()) }

        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
            setContentView(this)
            loadUrl(url)
        }
    }

    override fun onDestroy() {
        webView?.destroy()
        super.onDestroy()
    }

    companion object {
        internal const val EXTRA_URL = "com.obnerex.community.sharedcookie.URL"
    }
}

fun Context.startSharedCookieActivity(location: Location2.Managed.SharedCookie) {
    startActivity(
        Intent(this, SharedCookieActivity::class.java).putExtra(SharedCookieActivity.EXTRA_URL, location.url.toString())
    )
}
