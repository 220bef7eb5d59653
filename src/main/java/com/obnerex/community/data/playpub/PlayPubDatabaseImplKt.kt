package com.obnerex.community.data.playpub

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.obnerex.community.data.PlayPubDatabase
import com.obnerex.community.sites.data.Community_sites
import kotlin.reflect.KClass

/**
 * Lets PlayPubDatabase.Schema reach the internal implementation's schema without exposing the
 * class.
 */
public val KClass<PlayPubDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = PlayPubDatabaseImpl.Schema

/**
 * The only way outside this package to build the internal implementation.
 */
public fun KClass<PlayPubDatabase>.newInstance(
  driver: SqlDriver,
  community_sitesAdapter: Community_sites.Adapter,
): PlayPubDatabase = PlayPubDatabaseImpl(driver, community_sitesAdapter)
