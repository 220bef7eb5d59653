/*
 * Exposes one app-wide PlayPubDatabase; the object hands every member to a DatabaseServiceImpl
 * built on PlayPubAndroidService.
 */
package com.obnerex.community.database

import com.obnerex.community.data.PlayPubDatabase
import com.obnerex.community.service.PlayPubAndroidService

interface DatabaseService {
    val database: PlayPubDatabase
}

object PlayPubDatabaseService : DatabaseService by DatabaseServiceImpl(PlayPubAndroidService)
