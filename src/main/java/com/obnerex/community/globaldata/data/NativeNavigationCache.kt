package com.obnerex.community.globaldata.`data`

import kotlin.Long
import kotlin.String

/**
 * The native navigation JSON last received for one community.
 */
public data class NativeNavigationCache(
  public val community: String,
  public val json: String,
  public val lastUpdated: Long,
)
