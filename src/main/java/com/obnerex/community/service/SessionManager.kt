/*
 * Declares a readable session id and an update call.
 */
package com.obnerex.community.service

interface SessionManager {
    val currentSessionId: String
    fun update()
}
