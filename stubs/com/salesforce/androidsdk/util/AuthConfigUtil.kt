// Stand-in for the maker's mobile SDK: the My Domain auth configuration that a login server publishes.
package com.salesforce.androidsdk.util

import org.json.JSONObject

object AuthConfigUtil {

    /** The configuration as served at the login server's /.well-known/auth-configuration. */
    class MyDomainAuthConfig(val authConfig: JSONObject)
}
