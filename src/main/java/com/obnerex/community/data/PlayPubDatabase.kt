/*
 * Declares the database entry point that exposes site queries and transactions; the companion's
 * Schema and invoke forward to extension functions in the playpub package, so callers can build
 * and migrate the database without naming the implementation class.
 */
package com.obnerex.community.data

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.obnerex.community.data.playpub.newInstance
import com.obnerex.community.data.playpub.schema
import com.obnerex.community.sites.data.Community_sites
import com.obnerex.community.sites.data.SiteQueries

interface PlayPubDatabase : Transacter {
  val siteQueries: SiteQueries

  companion object {
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = PlayPubDatabase::class.schema

    operator fun invoke(
      driver: SqlDriver,
      community_sitesAdapter: Community_sites.Adapter,
    ): PlayPubDatabase = PlayPubDatabase::class.newInstance(
            driver = driver,
            community_sitesAdapter = community_sitesAdapter)
  }
}
