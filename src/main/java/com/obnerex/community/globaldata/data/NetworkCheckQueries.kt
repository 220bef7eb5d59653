/*
 * Keeps the latest check result per URL in the NetworkCheck table: insert writes a row with the
 * time and outcome given, select reads the row for one URL into NetworkCheck, and removeAll
 * empties the table. Both writes notify listeners on the NetworkCheck table, which SelectQuery
 * listens on, so an observed select is run again after each.
 */
package com.obnerex.community.globaldata.`data`

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class NetworkCheckQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns 0 to 2 are read as url, lastUpdated and successful, the order SELECT * returns them
   * in; successful comes back through getBoolean as it was bound by bindBoolean.
   */
  public fun <T : Any> select(url: String, mapper: (
    url: String,
    lastUpdated: Long,
    successful: Boolean,
  ) -> T): Query<T> = SelectQuery(url) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getBoolean(2)!!
    )
  }

  public fun select(url: String): Query<NetworkCheck> = select(url) { url_, lastUpdated, successful ->
    NetworkCheck(
      url_,
      lastUpdated,
      successful
    )
  }

  /**
   * Replaces the row of this URL, so each URL keeps only its latest check.
   */
  public fun insert(
    url: String,
    lastUpdated: Long,
    successful: Boolean,
  ) {
    driver.execute(-1_208_744_113, """
        |INSERT OR REPLACE INTO NetworkCheck (url, lastUpdated, successful) VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          // Binding indexes start at 0 and follow the order of the ? marks.
          bindString(0, url)
          bindLong(1, lastUpdated)
          bindBoolean(2, successful)
        }
    notifyQueries(-1_208_744_113) { emit ->
      emit("NetworkCheck")
    }
  }

  public fun removeAll() {
    driver.execute(1_553_110_942, """DELETE FROM NetworkCheck""", 0)
    notifyQueries(1_553_110_942) { emit ->
      emit("NetworkCheck")
    }
  }

  private inner class SelectQuery<out T : Any>(
    public val url: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("NetworkCheck", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("NetworkCheck", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_863_012_506, """
    |SELECT * FROM NetworkCheck
    |WHERE url = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, url)
    }

    override fun toString(): String = "NetworkCheck.sq:select"
  }
}
