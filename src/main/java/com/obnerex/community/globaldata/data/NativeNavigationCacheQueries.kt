/*
 * Reads and writes the per-community native navigation JSON in the NativeNavigationCache table.
 * select and selectAll run the same SELECT through CommunityQuery and differ only in statement
 * identifier and label, and both map a row into NativeNavigationCache by default. upsert and
 * removeAll call notifyQueries on the table name that CommunityQuery registers its listeners
 * under, so observed queries are run again after each write.
 */
package com.obnerex.community.globaldata.`data`

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class NativeNavigationCacheQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper reads columns 0, 1 and 2 as community, json and lastUpdated, the order SELECT *
   * gives them in.
   */
  public fun <T : Any> select(community: String, mapper: (
    community: String,
    json: String,
    lastUpdated: Long,
  ) -> T): Query<T> = CommunityQuery(community, "select") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun select(community: String): Query<NativeNavigationCache> = select(community, ::NativeNavigationCache)

  /**
   * Every row stored for this community; a community has at most one.
   */
  public fun <T : Any> selectAll(community: String, mapper: (
    community: String,
    json: String,
    lastUpdated: Long,
  ) -> T): Query<T> = CommunityQuery(community, "selectAll") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun selectAll(community: String): Query<NativeNavigationCache> = selectAll(community, ::NativeNavigationCache)

  public fun upsert(
    community: String,
    json: String,
    lastUpdated: Long,
  ) {
    // INSERT OR REPLACE removes any row that conflicts with the new one on a unique key before
    // writing it, so a repeated upsert replaces rather than fails.
    driver.execute(1_044_392_001, """
        |INSERT OR REPLACE INTO NativeNavigationCache (community, json, lastUpdated) VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, community)
          bindString(1, json)
          bindLong(2, lastUpdated)
        }
    notifyQueries(1_044_392_001) { emit ->
      emit("NativeNavigationCache")
    }
  }

  public fun removeAll() {
    driver.execute(-337_015_846, """DELETE FROM NativeNavigationCache""", 0)
    notifyQueries(-337_015_846) { emit ->
      emit("NativeNavigationCache")
    }
  }

  private inner class CommunityQuery<out T : Any>(
    public val community: String,
    private val label: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("NativeNavigationCache", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("NativeNavigationCache", listener = listener)
    }

    /**
     * Distinct identifiers keep the two uses apart in the driver's statement cache even though the
     * SQL is the same.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(if (label == "select") 1_710_593_377 else 1_710_593_378, """
    |SELECT * FROM NativeNavigationCache
    |WHERE community = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, community)
    }

    override fun toString(): String = "NativeNavigationCache.sq:$label"
  }
}
