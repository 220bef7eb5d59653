/*
 * Backs GlobalDatabase's companion with a private class: the two KClass extensions hand out its
 * Schema and new instances. Schema version 1 creates both tables, and migrate changes nothing for
 * any pair of versions.
 */
package com.obnerex.community.`data`.globaldata

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.obnerex.community.`data`.GlobalDatabase
import com.obnerex.community.globaldata.`data`.NativeNavigationCacheQueries
import com.obnerex.community.globaldata.`data`.NetworkCheckQueries
import kotlin.reflect.KClass

internal val KClass<GlobalDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = GlobalDatabaseImpl.Schema

internal fun KClass<GlobalDatabase>.newInstance(driver: SqlDriver): GlobalDatabase =
    GlobalDatabaseImpl(driver)

private class GlobalDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), GlobalDatabase {
  // Built on the same driver as the transacter, so its statements take part in transactions opened
  // on this database.
  override val nativeNavigationCacheQueries: NativeNavigationCacheQueries =
      NativeNavigationCacheQueries(driver)

  override val networkCheckQueries: NetworkCheckQueries = NetworkCheckQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // community is the primary key, so each community holds at most one navigation JSON row.
      driver.execute(null, """
          |CREATE TABLE NativeNavigationCache (
          |    community TEXT PRIMARY KEY NOT NULL,
          |    json TEXT NOT NULL,
          |    lastUpdated INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // url is the primary key, so each URL keeps at most one check result.
      driver.execute(null, """
          |CREATE TABLE NetworkCheck (
          |    url TEXT PRIMARY KEY NOT NULL,
          |    lastUpdated INTEGER NOT NULL,
          |    successful INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Runs no statement and invokes none of the callbacks, so an upgrade keeps the tables exactly
    // as version 1 created them.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
