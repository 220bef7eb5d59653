package com.obnerex.community.model

import android.os.Bundle

/**
 * The person using the app; the bundle is the SDK account's bundle (empty for a guest), from which
 * callers rebuild the UserAccount.
 */
sealed class User {
    abstract val bundle: Bundle

    object Guest : User() {
        /**
         * A new empty bundle on every read, so changes a caller makes are never kept.
         */
        override val bundle: Bundle
            get() = Bundle()
    }

    data class LoggedIn(
        val communityLevelFilenameSuffix: String?,
        override val bundle: Bundle,
    ) : User()
}
