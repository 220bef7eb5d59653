package com.obnerex.community.sites

import app.cash.sqldelight.Query

import com.obnerex.community.sites.data.Community_sites

import kotlinx.coroutines.flow.FlowCollector

/**
 * Runs each emitted query for a single row and emits it as a [Site], or null when there is no row.
 */
internal class ActiveSiteMapCollector(
    private val collector: FlowCollector<Site?>
): FlowCollector<Query<*>> {

    /**
     * Runs the query on every emission; executeAsOneOrNull throws if more than one row returns,
     * and the cast requires Community_sites rows.
     */
    override suspend fun emit(value: Query<*>) = collector.emit((value.executeAsOneOrNull() as Community_sites?)?.asSite())
}
