/*
 * Declares the Firebase push contract: a setup call that takes the app context, push facade and a
 * name, plus a stream of token values.
 */
package com.obnerex.community.marketingcloud.firebase

import android.content.Context
import com.salesforce.obnerex.facade.api.MarketingCloudPushCompat
import kotlinx.coroutines.flow.Flow

interface FirebaseDelegate {

    /**
     * Stream of push tokens, where the type allows null elements.
     */
    val tokenUpdates: Flow<String?>

    /**
     * @param appContext Application [Context]
     * @param marketingCloud [MarketingCloudPushCompat]
     */
    fun initialize(
        appContext: Context,
        marketingCloud: MarketingCloudPushCompat,
        name: String
    )
}
