/*
 * Keeps a random UUID as the session id, creating it lazily on first read and replacing it with a
 * fresh one whenever update is called.
 */
package com.obnerex.community.ailtn

import com.obnerex.community.service.SessionManager

import java.util.UUID

class SessionManagerImpl : SessionManager {

    private var sessionId = ""

    override val currentSessionId: String
        get() = if (sessionId.isEmpty()) nextSessionId().also { sessionId = it } else sessionId

    override fun update() {
        sessionId = nextSessionId()
    }

    private fun nextSessionId(): String {
        return UUID.randomUUID().toString()
    }
}
