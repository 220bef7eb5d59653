/*
 * Opens the feature flag cache over a SqlDriver: invoke wraps the driver in
 * FeatureFlagDatabaseImpl, whose FeatureFlagQueries are built on that same driver, and Schema
 * creates the featureflags table at schema version 1. Schema.create has to run against the driver
 * before any query reads or writes the table.
 */
package com.obnerex.community.featureflag.`data`

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.obnerex.community.featureflags.`data`.FeatureFlagQueries

/**
 * The feature flag library's cache: one blob per key.
 */
public interface FeatureFlagDatabase : Transacter {
  public val featureFlagQueries: FeatureFlagQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = FeatureFlagDatabaseImpl.Schema

    public operator fun invoke(driver: SqlDriver): FeatureFlagDatabase = FeatureFlagDatabaseImpl(driver)
  }
}

private class FeatureFlagDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), FeatureFlagDatabase {
  /**
   * Built over the same driver as this Transacter, so its statements run inside this database's
   * transactions.
   */
  override val featureFlagQueries: FeatureFlagQueries = FeatureFlagQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // The NOT NULL on both columns is what lets FeatureFlagQueries read them with !!.
      driver.execute(null, """
          |CREATE TABLE featureflags (
          |    key TEXT PRIMARY KEY NOT NULL,
          |    data BLOB NOT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
