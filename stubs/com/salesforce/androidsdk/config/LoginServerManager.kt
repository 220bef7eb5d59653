// Stand-in for the maker's mobile SDK: the login servers the user may sign in to, and the selected one.
package com.salesforce.androidsdk.config

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The servers are kept in the app's preferences; the last one added is the selected one.
 */
open class LoginServerManager(context: Context) {

    data class LoginServer(val name: String, val url: String)

    private val prefs = context.getSharedPreferences("sf_login_servers", Context.MODE_PRIVATE)

    val selectedLoginServer: LoginServer?
        get() = JSONArray(prefs.getString(SERVERS, "[]")).let { a ->
            if (a.length() == 0) null else a.getJSONObject(a.length() - 1).run { LoginServer(getString("name"), getString("url")) }
        }

    fun addCustomLoginServer(name: String, url: String) {
        val servers = JSONArray(prefs.getString(SERVERS, "[]")).put(JSONObject().put("name", name).put("url", url))
        prefs.edit().putString(SERVERS, servers.toString()).apply()
    }

    fun reset() {
        prefs.edit().remove(SERVERS).apply()
    }

    private companion object {
        const val SERVERS = "servers"
    }
}
