/*
 * Serializable error payload; a Throwable with no message maps to an empty message.
 */
package com.obnerex.community.bridge

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeError(
    val message: String
) {
    constructor(t: Throwable) : this(t.message ?: "")
}
