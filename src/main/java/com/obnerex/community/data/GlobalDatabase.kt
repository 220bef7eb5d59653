/*
 * Declares the app-wide SQLDelight database, reached only through the companion: Schema creates
 * its tables, and invoke(driver) opens an instance whose query groups run on that driver and join
 * its transactions.
 */
package com.obnerex.community.`data`

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.obnerex.community.`data`.globaldata.newInstance
import com.obnerex.community.`data`.globaldata.schema
import com.obnerex.community.globaldata.`data`.NativeNavigationCacheQueries
import com.obnerex.community.globaldata.`data`.NetworkCheckQueries

/**
 * The app-wide database: remembered network checks and native navigation JSON per community.
 */
public interface GlobalDatabase : Transacter {
  public val nativeNavigationCacheQueries: NativeNavigationCacheQueries

  public val networkCheckQueries: NetworkCheckQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = GlobalDatabase::class.schema

    /**
     * Each call builds a new database object on the given driver.
     */
    public operator fun invoke(driver: SqlDriver): GlobalDatabase =
        GlobalDatabase::class.newInstance(driver)
  }
}
