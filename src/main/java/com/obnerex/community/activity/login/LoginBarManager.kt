package com.obnerex.community.activity.login

/**
 * The app-wide holder for the login bar; no part of the app asks it for anything.
 */
class LoginBarManager
