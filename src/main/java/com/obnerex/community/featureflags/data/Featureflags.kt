/*
 * One cached row: a flag key and the blob stored under it.
 */
package com.obnerex.community.featureflags.`data`

import kotlin.ByteArray
import kotlin.String

public data class Featureflags(
  public val key: String,
  public val data_: ByteArray,
)
