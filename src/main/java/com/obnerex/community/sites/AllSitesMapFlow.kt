package com.obnerex.community.sites

import com.obnerex.community.sites.data.Community_sites

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * An implementation of Flow<List<Site>> that converts a Flow<List<Community_sites>> to a
 *  Flow<List<Site>> with a [FlowCollector] implementation that converts each [Community_sites]
 *  value to [Site] and emits the resulting list.
 */
internal class AllSitesMapFlow(private val upstream: Flow<List<Community_sites>>): Flow<List<Site>> {
    /**
     * Each collect starts a new upstream collection; every upstream list is mapped and emitted in
     * order, so an empty list emits an empty list.
     */
    override suspend fun collect(collector: FlowCollector<List<Site>>) {
        upstream.collect(AllSitesMapCollector(collector))
    }
}
