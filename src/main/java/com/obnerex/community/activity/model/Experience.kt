package com.obnerex.community.activity.model

/** What the main screen shows over its tabs. */
enum class Experience {
    Splash,
    SplashDismissed,
    /**
     * Like Splash, this hides the content. Only SplashDismissed shows it.
     */
    InvalidWebkit,
}
