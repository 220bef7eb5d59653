package com.salesforce.androidsdk.security.interfaces

/**
 * This interface defines an object that is able to lock the device's screen.
 */
interface ScreenLockManager {

    /** If true, the ScreenLockManager is enabled. */
    val isEnabled: Boolean

    /**
     * An immediate call to check if we are locked or not.
     */
    val isLocked: Boolean

    /** Lock the screen. */
    fun lock()
}
