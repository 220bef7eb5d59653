/*
 * Turns an intent into a DeepLink when its data URL fully matches one of the configured patterns;
 * handle marks the link and then shows its page through the activity's native navigation.
 */
package com.obnerex.community.deeplink

import android.content.Intent
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setDeepLink
import com.obnerex.community.uri.uriOrNull

/**
 * Deep links are the intent URLs that match one of the app configuration's deepLinkPatterns,
 * regular expressions over the whole URL.
 */
class DeepLinkManagerImpl(
    deepLinkPatterns: List<String>,
    markerScope: MarkerScope<GlobalMarker>,
) : DeepLinkManager, MarkerScope<GlobalMarker> by markerScope {

    /**
     * Each pattern is compiled once, so a pattern that is not a valid regex throws when the
     * manager is built.
     */
    private val patterns = deepLinkPatterns.map(::Regex)

    override fun parse(intent: Intent?): DeepLink? {
        val url = intent?.dataString ?: return null
        // matches needs the whole URL to fit, so a pattern must cover the scheme and host too;
        // with no patterns, every intent is rejected.
        if (patterns.none { it.matches(url) }) return null
        val uri = url.uriOrNull() ?: return null
        // Only ACTION_VIEW counts as Link, so an intent with any other action, or with none,
        // becomes Notification.
        return DeepLink(uri, if (intent.action == Intent.ACTION_VIEW) DeepLink.Source.Link else DeepLink.Source.Notification)
    }

    override suspend fun handle(activity: CommunitiesWebviewActivity, intent: Intent?) {
        val deepLink = parse(intent) ?: return
        mark(GlobalMarker.AppDeepLink) { setDeepLink(deepLink) }
        activity.nativeNavigationManager.show(activity, deepLink.uri)
    }
}
