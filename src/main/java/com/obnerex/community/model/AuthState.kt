/*
 * The user's sign-in state; only IsLoggedIn sends pages through the front door.
 */
package com.obnerex.community.model

enum class AuthState {
    NotLoggedIn,
    IsLoggedIn,
    LoggingOut,
}
