package com.obnerex.community.push

/**
 * The kinds of push message the site sends; the marker reports the kind by its class name.
 */
sealed class NotificationType {
    /**
     * Only says that the notifications changed: the bell is refreshed, nothing is shown.
     */
    object Silent : NotificationType()

    /**
     * Shown in the notification drawer; tapping it opens [url], or the site when there is none.
     */
    data class Alert(val title: String, val body: String, val url: String?, val thumbnailUrl: String?) :
        NotificationType()

    companion object {
        /**
         * A missing title or body reads as empty. A message with neither is Silent; one with
         * either is an Alert, even when the other is empty.
         */
        fun of(data: Map<String, String>): NotificationType {
            val title = data["title"].orEmpty()
            val body = data["body"].orEmpty()
            return if (title.isEmpty() && body.isEmpty()) Silent else Alert(title, body, data["url"], data["thumbnailUrl"])
        }
    }
}
