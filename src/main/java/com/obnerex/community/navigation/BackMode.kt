package com.obnerex.community.navigation

/**
 * Set from the launching intent on each start and on each new intent.
 */
enum class BackMode {
    /** Back walks the page history. */
    BackNavigates,

    /** Back leaves the main screen, as for a page opened from a deep link. */
    BackExits,
}
