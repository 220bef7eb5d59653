/*
 * Checks how FacadeRepository serves the runtime configuration. After startup its store already
 * holds the configuration bundled with the app, so a cached read returns it without calling the
 * supplied reader. A read with useCache = false takes the reader's value and stores it for later
 * cached reads, including enum values outside the schema. cleanFacade empties the store, so the
 * next cached read calls the reader exactly once.
 */
package com.obnerex.community.facade

import com.obnerex.community.TestHost
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.getFacadeDataStore
import com.salesforce.mysalesforce.facade.runtime.readRuntimeFacade
import com.salesforce.obnerex.facade.api.AppTypeCompat
import com.salesforce.obnerex.facade.api.MobileOsCompat
import com.salesforce.obnerex.facade.api.UserPermissionCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherFacadeCompat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FacadeRepositoryTest {
    @get:Rule val host = TestHost()

    @Test
    fun `the start stores the configuration, the cache is used until it is skipped or cleaned`() = runBlocking {
        host.awaitStartup()
        val app = GlobalServices.application
        val repository = FacadeRepository(app.getFacadeDataStore())
        val bundled = app.readRuntimeFacade()
        // The reader throws if called, so this passes only when the value came from the store.
        assertEquals(bundled, repository.getRuntimeFacade(useCache = true) { error("read despite the cache") })

        // copy needs the concrete type; the cast requires the bundled value to be a
        // PublisherFacadeCompat.
        val updated = (bundled as PublisherFacadeCompat).copy(appName = "Updated")
        assertEquals(updated, repository.getRuntimeFacade(useCache = false) { updated })
        // The reader throws again, so the value returned is the one the uncached read stored.
        assertEquals(updated, repository.getRuntimeFacade(useCache = true) { error("read despite the cache") })
        // Values of no known number are stored and read back as such.
        val unknown = updated.copy(
            appType = AppTypeCompat.UNRECOGNIZED, mobileOs = MobileOsCompat.UNRECOGNIZED,
            userPermissions = listOf(UserPermissionCompat.UNRECOGNIZED),
        )
        // Every enum field set to UNRECOGNIZED, including the one inside the permission list, must
        // round-trip through storage unchanged.
        assertEquals(unknown, repository.getRuntimeFacade(useCache = false) { unknown })
        assertEquals(unknown, repository.getRuntimeFacade(useCache = true) { error("read despite the cache") })

        repository.cleanFacade()
        var reads = 0
        // With the store emptied, the cached read has to fall back to the reader, which is
        // counted.
        assertEquals(bundled, repository.getRuntimeFacade(useCache = true) { reads++; bundled })
        assertEquals(1, reads)
    }
}
