// Stand-in for the maker's mobile SDK: a signed-in user's account, as a bundle for the app and as JSON for the store.
package com.salesforce.androidsdk.accounts

import android.os.Bundle
import org.json.JSONObject

/**
 * Two accounts are the same user when their org and user ids match, whatever their tokens.
 */
data class UserAccount(
    val authToken: String?,
    val refreshToken: String?,
    val loginServer: String?,
    val idUrl: String?,
    val instanceServer: String?,
    val orgId: String?,
    val userId: String?,
    val username: String?,
    val communityId: String?,
    val communityUrl: String?,
    val email: String?,
    val displayName: String?,
    val additionalOauthValues: Map<String, String> = emptyMap(),
) {
    constructor(bundle: Bundle) : this(
        KEYS.map(bundle::getString),
        bundle.getBundle(ADDITIONAL)?.let { b -> b.keySet().associateWith { b.getString(it).orEmpty() } }.orEmpty(),
    )

    private constructor(v: List<String?>, additional: Map<String, String>) :
        this(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], additional)

    private val values
        get() = listOf(authToken, refreshToken, loginServer, idUrl, instanceServer, orgId, userId, username,
            communityId, communityUrl, email, displayName)

    /** Names this user's files, so that each user of each community keeps its own. */
    val communityLevelFilenameSuffix: String?
        get() = if (orgId == null || userId == null) null else "_${orgId}_$userId" + (communityId?.let { "_$it" } ?: "")

    fun toBundle() = Bundle().apply {
        KEYS.zip(values).forEach { (k, v) -> putString(k, v) }
        putBundle(ADDITIONAL, Bundle().apply { additionalOauthValues.forEach { (k, v) -> putString(k, v) } })
    }

    fun toJson(): JSONObject = JSONObject().apply {
        KEYS.zip(values).forEach { (k, v) -> put(k, v) }
        put(ADDITIONAL, JSONObject(additionalOauthValues))
    }

    override fun equals(other: Any?) = other is UserAccount && other.orgId == orgId && other.userId == userId

    override fun hashCode() = "$orgId/$userId".hashCode()

    companion object {
        private const val ADDITIONAL = "additionalOauthValues"
        private val KEYS = listOf("authToken", "refreshToken", "loginServer", "idUrl", "instanceServer", "orgId",
            "userId", "username", "communityId", "communityUrl", "email", "displayName")

        @JvmStatic
        fun fromJson(json: JSONObject) = UserAccount(
            KEYS.map { json.optString(it).ifEmpty { null } },
            json.optJSONObject(ADDITIONAL)?.let { o -> o.keys().asSequence().associateWith { o.getString(it) } }.orEmpty(),
        )
    }
}
