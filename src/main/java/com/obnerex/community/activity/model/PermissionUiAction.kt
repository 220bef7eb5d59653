package com.obnerex.community.activity.model

/** The notification permission's state, as the main screen acts on it. */
enum class PermissionUiAction {
    RequestPermission,
    ShowRationale,
    /**
     * Granted covers both a new grant and one held before.
     */
    Granted,
    Denied,
}
