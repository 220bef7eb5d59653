/*
 * Holds one community site row; communityType is stored as a String column and converted through
 * the nested adapter.
 */
package com.obnerex.community.sites.data

import app.cash.sqldelight.ColumnAdapter
import com.obnerex.community.sites.CommunityType

public data class Community_sites(
  public val id: String,
  public val url: String,
  public val hasSlashS: Boolean,
  public val isActive: Boolean,
  public val communityType: CommunityType,
) {
  /**
   * Supplies the ColumnAdapter that encodes CommunityType to String and decodes it back, the only
   * field here needing conversion.
   */
  public class Adapter(
    public val communityTypeAdapter: ColumnAdapter<CommunityType, String>,
  )
}
