package com.obnerex.community.navigation

import com.obnerex.community.json.mapper
import java.net.URI
import kotlinx.serialization.Serializable

/**
 * The site's native navigation, as its page sends it on bootstrap (webAppBootstrapDone), e.g.
 * `{"menuItems":[{"label":"Home","targetUrl":"https://site/s/"}],"appUpdateConfig":{...}}`.
 * Each menu item is a tab; a relative targetUrl is resolved against the site.
 */
@Serializable
data class NativeNavigation(
    val menuItems: List<MenuItem> = emptyList(),
    val appUpdateConfig: AppUpdateConfig? = null,
) {
    @Serializable
    data class MenuItem(
        val label: String,
        @Serializable(with = UriSerializer::class) val targetUrl: URI,
    )

    /**
     * Malformed JSON, or JSON of another shape, gives null instead of an exception, so bootstrap
     * goes on without tabs.
     */
    companion object {
        /** Null for no JSON or JSON that is not a native navigation. */
        fun parse(json: String?): NativeNavigation? =
            json?.let { runCatching { mapper.decodeFromString(serializer(), it) }.getOrNull() }
    }
}

/**
 * Volatile, so a read on any thread sees the latest value.
 */
@Volatile
private var parsedNativeNavigationJson: NativeNavigation? = null

/** The native navigation of the page on screen, null before one arrived or after a site switch. */
fun getParsedNativeNavigationJson(): NativeNavigation? = parsedNativeNavigationJson

/**
 * Null clears it, as on a user switch.
 */
fun setParsedNativeNavigationJson(navigation: NativeNavigation?) {
    parsedNativeNavigationJson = navigation
}
