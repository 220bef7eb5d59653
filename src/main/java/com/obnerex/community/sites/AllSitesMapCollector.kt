package com.obnerex.community.sites

import com.obnerex.community.sites.data.Community_sites

import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that maps each emitted list of [Community_sites] to a list of [Site]
 *  using [asSite] and passes the result on to [collector].
 */
internal class AllSitesMapCollector(
    private val collector: FlowCollector<List<Site>>
): FlowCollector<List<Community_sites>> {


    /**
     * Maps the whole list on each emission, keeping order and size; exceptions from the downstream
     * emit propagate upstream.
     */
    override suspend fun emit(value: List<Community_sites>) =
        collector.emit(value.map { it.asSite() })


}
