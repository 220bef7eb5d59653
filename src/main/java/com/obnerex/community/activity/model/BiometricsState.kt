package com.obnerex.community.activity.model

/** Whether a biometrics check is on screen, which keeps the navigation chrome hidden. */
enum class BiometricsState {
    /**
     * Gone is the starting value, and Showing lasts while the prompt is on screen.
     */
    Showing,
    Gone,
}
