/*
 * Serializable response body that holds only a status string.
 */
package com.obnerex.community.feedback

import kotlinx.serialization.Serializable

@Serializable
internal data class AppCenterResponse(val status: String)
