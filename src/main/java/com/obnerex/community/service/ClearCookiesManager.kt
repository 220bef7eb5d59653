package com.obnerex.community.service

/**
 * Every member suspends, so callers must invoke them from a coroutine.
 */
interface ClearCookiesManager {
    /**
     * Clear all cookies
     */
    suspend fun clearAllCookies()

    /**
     * Clear all session cookies
     */
    suspend fun clearSessionCookies()

    /**
     * Clear a list of [SetCookie]s.
     */
    suspend fun clearCookies(cookieList: List<SetCookie>)
}
