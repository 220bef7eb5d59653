/*
 * Exposes the stored sites from the SQLDelight site queries: the active one as a live state and
 * all of them as a flow.
 */
package com.obnerex.community.sites

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.sites.data.SiteQueries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/**
 * Read access to the stored sites; both follow every change of the table.
 */
interface Sites {
    val active: StateFlow<Site?>
    fun allSites(): Flow<List<Site>>
}

class SitesImpl(private val siteQueries: SiteQueries) : Sites {

    /**
     * The initial value is a blocking read on the constructing thread, so active holds the stored
     * site at once. Eagerly starts collecting in BackgroundScope right away.
     */
    override val active: StateFlow<Site?> = flow {
        siteQueries.selectActive().asFlow().collect(ActiveSiteMapCollector(this))
    }.stateIn(BackgroundScope, SharingStarted.Eagerly, siteQueries.selectActive().executeAsOneOrNull()?.asSite())

    override fun allSites(): Flow<List<Site>> = AllSitesMapFlow(siteQueries.selectAll().asFlow().mapToList(Dispatchers.IO))
}
