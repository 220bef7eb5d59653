/*
 * Builds the PlayPub SQLDelight database lazily on first access, over an Android SQLite driver
 * bound to the app context, with a type adapter for community site rows.
 */
package com.obnerex.community.database

import app.cash.sqldelight.driver.android.AndroidSqliteDriver

import com.obnerex.community.data.PlayPubDatabase
import com.obnerex.community.service.AndroidService
import com.obnerex.community.sites.data.Community_sites
import com.obnerex.community.sqldelight.adapter.CommunityTypeAdapter

class DatabaseServiceImpl(androidService: AndroidService) : DatabaseService {
    /**
     * Only the first read opens the driver; later reads reuse that instance.
     */
    override val database by lazy {
        val driver = AndroidSqliteDriver(PlayPubDatabase.Schema, androidService.context, "com.obnerex.community.data.playpub.db")
        PlayPubDatabase(
            driver,
            Community_sites.Adapter(CommunityTypeAdapter()))
    }
}
