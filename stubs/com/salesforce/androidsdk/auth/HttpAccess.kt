// Stand-in for the maker's mobile SDK: the shared HTTP client of the SDK's network calls.
package com.salesforce.androidsdk.auth

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class HttpAccess(val okHttpClient: OkHttpClient) {

    companion object {
        @JvmField
        val DEFAULT = HttpAccess(
            OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
        )
    }
}
