/*
 * Implements the database interface over a SqlDriver and defines its schema at version 6. A new
 * database gets its final layout from create, which runs the same statements as the migrations. An
 * existing database is upgraded by migrate, which splits the version range at each AfterVersion
 * callback so that every callback runs right after the steps that reach its version.
 */
package com.obnerex.community.data.playpub

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.obnerex.community.data.PlayPubDatabase
import com.obnerex.community.sites.data.Community_sites
import com.obnerex.community.sites.data.SiteQueries
import kotlin.reflect.KClass

public val KClass<PlayPubDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = PlayPubDatabaseImpl.Schema

public fun KClass<PlayPubDatabase>.newInstance(
  driver: SqlDriver,
  community_sitesAdapter: Community_sites.Adapter,
): PlayPubDatabase = PlayPubDatabaseImpl(driver, community_sitesAdapter)

internal class PlayPubDatabaseImpl(
  driver: SqlDriver,
  community_sitesAdapter: Community_sites.Adapter,
) : TransacterImpl(driver), PlayPubDatabase {
  override val siteQueries: SiteQueries = SiteQueries(driver, community_sitesAdapter)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 6

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE sites (
          |    id TEXT PRIMARY KEY,
          |    url TEXT NOT NULL,
          |    hasSlashS INTEGER DEFAULT 0 NOT NULL,
          |    isActive INTEGER DEFAULT 0 NOT NULL
          |)
          """.trimMargin(), 0)
      // On a fresh install the sites table is still created and extended, then community_sites is
      // created empty; no rows are copied because none exist yet.
      driver.execute(null, """ALTER TABLE sites ADD COLUMN communityType TEXT DEFAULT "" NOT NULL""", 0)
      driver.execute(null, """
          |CREATE TABLE community_sites (
          |    id TEXT PRIMARY KEY,
          |    url TEXT NOT NULL,
          |    hasSlashS INTEGER DEFAULT 0 NOT NULL,
          |    isActive INTEGER DEFAULT 0 NOT NULL,
          |    communityType TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """
            |CREATE TABLE sites (
            |    id TEXT PRIMARY KEY,
            |    url TEXT NOT NULL,
            |    hasSlashS INTEGER DEFAULT 0 NOT NULL,
            |    isActive INTEGER DEFAULT 0 NOT NULL
            |)
            """.trimMargin(), 0)
      }
      // Each step runs only when the range from oldVersion to newVersion crosses its boundary;
      // e.g. going from 4 to 6 runs the ALTER and the copy but not the sites creation.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, """ALTER TABLE sites ADD COLUMN communityType TEXT DEFAULT "" NOT NULL""", 0)
      }
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null, """
            |CREATE TABLE community_sites (
            |    id TEXT PRIMARY KEY,
            |    url TEXT NOT NULL,
            |    hasSlashS INTEGER DEFAULT 0 NOT NULL,
            |    isActive INTEGER DEFAULT 0 NOT NULL,
            |    communityType TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        // Copies every sites row, mapping communityType 'Aura' to 'AURA', keeping 'CLWR', and
        // turning any other value into 'AURA'.
        driver.execute(null, """
            |INSERT INTO community_sites (id, url, hasSlashS, isActive, communityType)
            |SELECT id, url, hasSlashS, isActive,
            |CASE
            |    WHEN communityType = 'Aura' THEN 'AURA'
            |    WHEN communityType = 'CLWR' THEN 'CLWR'
            |    ELSE 'AURA'
            |END
            |FROM sites
            """.trimMargin(), 0)
      }
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Only callbacks with afterVersion from oldVersion up to newVersion minus one run, in
      // ascending order; e.g. with old 2, new 6 and a callback at 4, this migrates 2 to 5, runs
      // the callback, then later migrates 5 to 6.
      callbacks.filter { it.afterVersion in lastVersion until newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }

      // Covers the steps after the last callback, or the whole range when no callback applied.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }

      return QueryResult.Unit
    }
  }
}
