package com.obnerex.community.globaldata.`data`

import kotlin.Boolean
import kotlin.Long
import kotlin.String

/**
 * One remembered network check: when the URL was last tried and whether it loaded.
 */
public data class NetworkCheck(
  public val url: String,
  public val lastUpdated: Long,
  public val successful: Boolean,
)
