package com.obnerex.community.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obnerex.community.data.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.uri.Location2

/**
 * Opens the locations the web view hands over to other apps: external URLs, the device browser,
 * and the in-app browser, a browser tab the user returns from with back.
 */
class CustomTabsManager(
    private val activity: Activity,
    private val logger: Logger,
    markerScope: MarkerScope<GlobalMarker>,
) : DefaultLifecycleObserver, MarkerScope<GlobalMarker> by markerScope {

    /**
     * Set only after an in-app tab has really started, so resuming from any other launch marks
     * nothing.
     */
    private var isTabShown = false

    /** Returning to the activity means the in-app browser tab was closed. */
    override fun onResume(owner: LifecycleOwner) {
        if (isTabShown) {
            isTabShown = false
            mark(GlobalMarker.CustomTabsTabHidden)
        }
    }

    fun show(external: Location2.Managed.External) {
        // The marker is set only when some app took the intent.
        if (start(Intent(Intent.ACTION_VIEW, Uri.parse(external.url.toString())))) mark(GlobalMarker.ExternalURL)
    }

    fun show(externalBrowser: Location2.Managed.ExternalBrowser) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(externalBrowser.url.toString()))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        if (start(intent)) mark(GlobalMarker.ExternalURL)
    }

    /**
     * The session extra asks a browser that supports custom tabs to open the page as a tab over
     * the app; other browsers open it as usual.
     */
    fun show(inAppBrowser: Location2.Managed.InAppBrowser) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(inAppBrowser.url.toString()))
            .putExtras(Bundle().apply { putBinder(EXTRA_CUSTOM_TABS_SESSION, null) })
        // A tab that failed to start leaves isTabShown false, so no hidden marker follows.
        if (start(intent)) {
            isTabShown = true
            mark(GlobalMarker.CustomTabsTabShown)
        }
    }

    /**
     * Only a missing handler is caught. Callers mark only when this returns true.
     */
    private fun start(intent: Intent): Boolean = try {
        activity.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        logger.e("No app can open ${intent.data?.scheme} links", e)
        false
    }

    private companion object {
        const val EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION"
    }
}
