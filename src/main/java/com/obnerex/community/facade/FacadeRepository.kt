package com.obnerex.community.facade

import androidx.datastore.core.DataStore
import com.salesforce.mobile.publisher.facade.v2.Facade
import com.salesforce.obnerex.facade.api.FacadeCompat
import com.salesforce.obnerex.facade.api.protobuf.compat.asCompat
import com.salesforce.obnerex.facade.api.protobuf.compat.asProto
import kotlinx.coroutines.flow.first

/**
 * Keeps the app configuration (facade) read at the first launch, so later launches reuse it until
 * an upgrade cleans it.
 */
class FacadeRepository(private val dataStore: DataStore<Facade.MobilePublisherAppMetadata>) {

    /**
     * With useCache, a stored facade is returned as is; otherwise (or when none is stored) read()
     * supplies it and the result is stored.
     */
    suspend fun getRuntimeFacade(useCache: Boolean, read: suspend () -> FacadeCompat): FacadeCompat {
        if (useCache) {
            val cached = dataStore.data.first()
            // The default instance is what cleanFacade leaves and what an empty file reads as, so
            // it counts as nothing stored and falls through to read().
            if (cached != Facade.MobilePublisherAppMetadata.getDefaultInstance()) return cached.asCompat()
        }
        // If read() throws, nothing is stored and any earlier facade stays.
        val facade = read()
        // The write finishes before the facade is returned, so a failed write throws instead of
        // returning a facade that was never stored.
        dataStore.updateData { facade.asProto() }
        return facade
    }

    suspend fun cleanFacade() {
        dataStore.updateData { Facade.MobilePublisherAppMetadata.getDefaultInstance() }
    }
}
