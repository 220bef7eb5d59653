// Stand-in for the maker's mobile SDK: an HTTP response read as JSON.
package com.salesforce.androidsdk.rest

import okhttp3.Response
import org.json.JSONObject

class RestResponse(private val response: Response) {

    /** Read once; reading closes the response. */
    private val body by lazy { response.body?.string().orEmpty() }

    fun asJSONObject() = JSONObject(body)
}
