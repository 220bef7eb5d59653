package com.obnerex.community.activity.login

/**
 * What went wrong on the login page.
 */
sealed class LoginErrorState {
    /** The community's start page loaded in the login WebView instead of the OAuth flow ending. */
    object CommunityLoadedInLoginActivity : LoginErrorState()
}
