package com.obnerex.community.deeplink

import java.net.URI

/** A page of the site that another app or a notification asked the main screen to open. */
data class DeepLink(val uri: URI, val source: Source) {
    /**
     * Set by DeepLinkManagerImpl.parse from the intent action alone.
     */
    enum class Source {
        /** A VIEW intent, such as a link tapped in another app. */
        Link,

        /** Any other intent carrying the page, such as a notification's. */
        Notification,
    }
}
