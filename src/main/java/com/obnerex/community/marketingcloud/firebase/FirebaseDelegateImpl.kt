/*
 * Implements the Firebase delegate with no side effects: setup does nothing and the token stream
 * yields only a single null.
 */
package com.obnerex.community.marketingcloud.firebase

import android.content.Context
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.service.UserManager
import com.salesforce.obnerex.facade.api.MarketingCloudPushCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

internal class FirebaseDelegateImpl(
    markerScope: MarkerScope<GlobalMarker>,
    private val userManager: UserManager,
    private val coroutineScope: CoroutineScope
) : FirebaseDelegate {

    /**
     * Returns immediately and reads neither its arguments nor the constructor dependencies.
     */
    override fun initialize(
        appContext: Context,
        marketingCloud: MarketingCloudPushCompat,
        name: String
    ) {
    }

    /**
     * flowOf(null) emits one null to each collector and then completes, so collectors never
     * receive a token.
     */
    override val tokenUpdates: Flow<String?> = flowOf(null)
}
