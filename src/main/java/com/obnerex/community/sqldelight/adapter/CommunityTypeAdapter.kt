package com.obnerex.community.sqldelight.adapter

import app.cash.sqldelight.ColumnAdapter
import com.obnerex.community.sites.CommunityType

/**
 * Stores a community type under its enum name ("AURA", "CLWR").
 */
class CommunityTypeAdapter : ColumnAdapter<CommunityType, String> {
    override fun decode(databaseValue: String): CommunityType = CommunityType.valueOf(databaseValue)

    override fun encode(value: CommunityType): String = value.name
}
