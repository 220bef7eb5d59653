/*
 * Reads and writes the featureflags table, one blob per text key. save, remove and clear each call
 * notifyQueries with the table name, and load and hasFlags listen on that same name, so their
 * observers are told to run them again after every write. save and remove go through ChangesQuery,
 * which runs the write and a changes() read in one transaction to answer a row count.
 */
package com.obnerex.community.featureflags.`data`

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class FeatureFlagQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Maps column 0 to the key and column 1 to the blob; since key is the table's primary key, the
   * query yields at most one row.
   */
  public fun <T : Any> load(key: String, mapper: (key: String, data_: ByteArray) -> T): Query<T> =
      LoadQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1)!!
    )
  }

  public fun load(key: String): Query<Featureflags> = load(key, ::Featureflags)

  /**
   * count(*) always yields exactly one row, 0 for an empty table, so the !! holds.
   */
  public fun hasFlags(): Query<Long> = Query(-1_031_262_907, arrayOf("featureflags"), driver,
      "FeatureFlag.sq", "hasFlags", "SELECT count(*) FROM featureflags") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Stores the blob under its key and answers how many rows were written.
   */
  public fun save(key: String, data_: ByteArray): ExecutableQuery<Long> = ChangesQuery(
    -1_031_262_906, "save", """
    |INSERT OR REPLACE INTO featureflags (key, data) VALUES (?, ?)
    """.trimMargin(), 2, {
      bindString(0, key)
      bindBytes(1, data_)
    }) { cursor -> cursor.getLong(0)!! }

  /**
   * Deletes the key and answers how many rows were deleted.
   */
  public fun remove(key: String): ExecutableQuery<Long> = ChangesQuery(
    -1_031_262_905, "remove", """
    |DELETE FROM featureflags WHERE key = ?
    """.trimMargin(), 1, {
      bindString(0, key)
    }) { cursor -> cursor.getLong(0)!! }

  public fun clear() {
    driver.execute(-1_031_262_904, """DELETE FROM featureflags""", 0)
    notifyQueries(-1_031_262_904) { emit ->
      emit("featureflags")
    }
  }

  private inner class LoadQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("featureflags", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("featureflags", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_031_262_903, """
    |SELECT * FROM featureflags
    |WHERE key = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "FeatureFlag.sq:load"
  }

  /**
   * Runs the statement, then reads SQLite's changes() in the same transaction.
   */
  private inner class ChangesQuery<out T : Any>(
    private val identifier: Int,
    private val label: String,
    private val sql: String,
    private val parameters: Int,
    private val binders: app.cash.sqldelight.db.SqlPreparedStatement.() -> Unit,
    mapper: (SqlCursor) -> T,
  ) : ExecutableQuery<T>(mapper) {
    /**
     * changes() does not count a row removed by the REPLACE of INSERT OR REPLACE, so save answers
     * 1 for a new key and for an existing one alike; remove answers 0 for a missing key and 1
     * otherwise.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        transactionWithResult {
      driver.execute(identifier, sql, parameters, binders)
      notifyQueries(identifier) { emit ->
        emit("featureflags")
      }
      driver.executeQuery(null, "SELECT changes()", mapper, 0)
    }

    override fun toString(): String = "FeatureFlag.sq:$label"
  }
}
