/*
 * Reads and writes rows of the community_sites table through a SQLDelight driver, turning each
 * row's five columns into caller-chosen values or Community_sites objects. Each select method has
 * a generic form that takes a mapper and a no-argument form that builds Community_sites through
 * it. The write methods run SQL and then call notifyQueries with the table name, so Query objects
 * listening on community_sites re-run. The methods that turn isActive on either clear it on every
 * other row or act only when no row is active.
 */
package com.obnerex.community.sites.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.obnerex.community.sites.CommunityType

public class SiteQueries(
  driver: SqlDriver,
  private val community_sitesAdapter: Community_sites.Adapter,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 4 from SELECT *, so the table's column order must match, and
   * the !! calls throw if any column is null.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    url: String,
    hasSlashS: Boolean,
    isActive: Boolean,
    communityType: CommunityType,
  ) -> T): Query<T> = Query(-1_103_608_419, arrayOf("community_sites"), driver, "Site.sq",
      "selectAll", """
  |SELECT * FROM community_sites
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getBoolean(2)!!,
      cursor.getBoolean(3)!!,
      community_sitesAdapter.communityTypeAdapter.decode(cursor.getString(4)!!)
    )
  }

  public fun selectAll(): Query<Community_sites> = selectAll { id, url, hasSlashS, isActive,
      communityType ->
    Community_sites(
      id,
      url,
      hasSlashS,
      isActive,
      communityType
    )
  }

  /**
   * Returns a WithIdQuery so the id is bound each time the query executes rather than being built
   * into the SQL text.
   */
  public fun <T : Any> withId(id: String, mapper: (
    id: String,
    url: String,
    hasSlashS: Boolean,
    isActive: Boolean,
    communityType: CommunityType,
  ) -> T): Query<T> = WithIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getBoolean(2)!!,
      cursor.getBoolean(3)!!,
      community_sitesAdapter.communityTypeAdapter.decode(cursor.getString(4)!!)
    )
  }

  public fun withId(id: String): Query<Community_sites> = withId(id) { id_, url, hasSlashS,
      isActive, communityType ->
    Community_sites(
      id_,
      url,
      hasSlashS,
      isActive,
      communityType
    )
  }

  /**
   * LIMIT 1 yields only the first active row even if several are active, and an empty result when
   * none is.
   */
  public fun <T : Any> selectActive(mapper: (
    id: String,
    url: String,
    hasSlashS: Boolean,
    isActive: Boolean,
    communityType: CommunityType,
  ) -> T): Query<T> = Query(368_271_754, arrayOf("community_sites"), driver, "Site.sq",
      "selectActive", """
      |SELECT * FROM community_sites
      |WHERE
      |isActive = 1
      |LIMIT 1
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getBoolean(2)!!,
      cursor.getBoolean(3)!!,
      community_sitesAdapter.communityTypeAdapter.decode(cursor.getString(4)!!)
    )
  }

  public fun selectActive(): Query<Community_sites> = selectActive { id, url, hasSlashS, isActive,
      communityType ->
    Community_sites(
      id,
      url,
      hasSlashS,
      isActive,
      communityType
    )
  }

  /**
   * Touches every row: with rows a active and b inactive, setActive("b") makes a 0 and b 1; an
   * unknown id leaves every row inactive.
   */
  public fun setActive(id: String) {
    driver.execute(670_843_040, """
        |UPDATE community_sites
        |-- Set active if the id matches, otherwise set inactive
        |SET isActive = CASE WHEN id = ? THEN 1 ELSE 0 END
        """.trimMargin(), 1) {
          bindString(0, id)
        }
    notifyQueries(670_843_040) { emit ->
      emit("community_sites")
    }
  }

  /**
   * Changes the url of every row with isActive = 1 and changes nothing when no row is active.
   */
  public fun updateActiveUrl(url: String) {
    driver.execute(-708_380_072, """
        |UPDATE community_sites
        |SET url = ?
        |WHERE isActive = 1
        """.trimMargin(), 1) {
          bindString(0, url)
        }
    notifyQueries(-708_380_072) { emit ->
      emit("community_sites")
    }
  }

  /**
   * If any row is already active, or the id matches no row, no row changes.
   */
  public fun setActiveIfNoneActive(id: String) {
    driver.execute(343_891_483, """
        |UPDATE community_sites
        |SET isActive = 1
        |WHERE
        |id = ?
        |AND
        |-- There are no active community_sites
        |NOT EXISTS (SELECT 1 FROM community_sites WHERE isActive = 1)
        """.trimMargin(), 1) {
          bindString(0, id)
        }
    notifyQueries(343_891_483) { emit ->
      emit("community_sites")
    }
  }

  /**
   * This differs from INSERT OR REPLACE. When you update with that command, you replace, which
   * removes the relevant row and replaces it with a new row - this would also allow changing the
   * id.
   *
   * This query instead prefers some invariants:
   *
   * 1. The id cannot be changed.
   * 2. The url is always changed on upsert.
   * 3. We only set the active status when explicitly given.
   */
  public fun upsert(
    url: String,
    hasSlashS: Boolean,
    communityType: CommunityType,
    id: String,
    setActive: Long,
  ) {
    // The three statements run in one transaction so the row update, insert and activation take
    // effect together.
    transaction {
      // For an existing id this UPDATE applies the new values and the later insert is ignored on
      // conflict; for a new id it matches nothing and the insert adds the row.
      driver.execute(-1_549_699_192, """
          |UPDATE community_sites
          |    SET url = ?, hasSlashS = ?, communityType = ?
          |    WHERE id = ?
          """.trimMargin(), 4) {
            bindString(0, url)
            bindBoolean(1, hasSlashS)
            bindString(2, community_sitesAdapter.communityTypeAdapter.encode(communityType))
            bindString(3, id)
          }
      driver.execute(-1_549_699_191, """
          |INSERT OR IGNORE INTO community_sites (id, url, hasSlashS, communityType) VALUES (?, ?, ?, ?)
          """.trimMargin(), 4) {
            bindString(0, id)
            bindString(1, url)
            bindBoolean(2, hasSlashS)
            bindString(3, community_sitesAdapter.communityTypeAdapter.encode(communityType))
          }
      // The WHERE ? = 1 test makes this update every row only when setActive is 1, leaving just
      // this id active; with 0 no row matches and the flags stay.
      driver.execute(-1_549_699_190, """
          |UPDATE community_sites
          |    SET isActive = CASE WHEN id = ? THEN 1 ELSE 0 END
          |    WHERE ? = 1
          """.trimMargin(), 2) {
            bindString(0, id)
            bindLong(1, setActive)
          }
    }
    // A single notification is sent after the transaction rather than one per statement.
    notifyQueries(-68_651_625) { emit ->
      emit("community_sites")
    }
  }

  /**
   * Listeners attach to the table name, so any write that notifies community_sites makes this
   * query re-run.
   */
  private inner class WithIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("community_sites", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("community_sites", listener = listener)
    }

    /**
     * The bound id goes to parameter 0, and LIMIT 1 keeps the result to at most one row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-17_826_583, """
    |SELECT * FROM community_sites
    |WHERE
    |id = ?
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Site.sq:withId"
  }
}
