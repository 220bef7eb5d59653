// Stand-in for the servers the app reaches: community sites with their org's services, and the log upload service.
package com.obnerex.standin

import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** Any path is a site, with its org's services under it; sessions are issued at sign-in and checked. */
class StandInServer {
    private class Session(val username: String, val site: String, val refreshToken: String)

    /** A file (content document) with its latest version's id and data. */
    class Document(val title: String, val extension: String, val latestVersionId: String, val data: ByteArray)

    /** A file attached to a record. */
    class Attachment(val name: String, val contentType: String, val body: ByteArray)

    val server = MockWebServer()

    /** Username to password. */
    val users = ConcurrentHashMap(mapOf("user@example.com" to "password"))

    /** The connected app's custom attributes. */
    val customAttributes = ConcurrentHashMap<String, String>()

    /** The org's SSO providers: name to URL. */
    val authProviders = ConcurrentHashMap<String, String>()

    /** The org's files: document id (069...) to document. */
    val documents = ConcurrentHashMap<String, Document>()

    /** The org's attachments: id (00P...) to attachment. */
    val attachments = ConcurrentHashMap<String, Attachment>()

    /** Path prefixes that fail with a status, as the site's error page. */
    val failingPaths = ConcurrentHashMap<String, Int>()

    /** False: the org has no API access. */
    var apiEnabled = true

    private val sessions = ConcurrentHashMap<String, Session>()
    private val refreshTokens = ConcurrentHashMap<String, Session>()

    fun start(port: Int) = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(port)
    }

    fun shutdown() = server.shutdown()

    private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val path = url.encodedPath
        failingPaths.entries.firstOrNull { path.startsWith(it.key) }?.let { return page("Error ${it.value}").setResponseCode(it.value) }
        val at = SERVICE.find(path)?.range?.first ?: path.length
        val site = "${url.scheme}://${url.host}:${url.port}" + path.substring(0, at).trimEnd('/')
        val service = path.substring(at)
        val session = r.getHeader("Authorization")?.removePrefix("Bearer ")?.let(sessions::get)
        val data = DATA.matchEntire(service)?.groupValues?.get(1)
        val sobject = data?.let { SOBJECT.matchEntire(it)?.destructured }
        val invalid = apiError(401, "INVALID_SESSION_ID", "Session expired or invalid")
        return when {
            path == "/logs" && r.method == "POST" -> {
                val ok = runCatching { JSONObject(r.body.clone().readUtf8()).getJSONArray("jobs").length() > 0 }.getOrDefault(false)
                json(if (ok) 200 else 400, JSONObject().put("status", if (ok) "Success" else "Failure"))
            }
            // Crash reports and sessions of the crash reporter are taken and dropped
            path.startsWith("/bugsnag/") && r.method == "POST" -> MockResponse().setResponseCode(202)
            service == "$OAUTH/authorize" -> authorize(r, url, site)
            // Unlike the real OAuth token endpoint, which also takes grants such as
            // authorization_code, this stub accepts only the refresh_token grant. Any other
            // grant_type gets unsupported_grant_type.
            service == "$OAUTH/token" -> refresh(form(r))
            service == "$OAUTH/revoke" -> {
                refreshTokens.remove(form(r)["token"])?.let { s -> sessions.values.removeIf { it === s } }
                MockResponse()
            }
            service == "$OAUTH/userinfo" || service.startsWith("/id/") -> session?.let { s ->
                json(200, JSONObject().put("user_id", userId(s.username)).put("organization_id", ORG_ID)
                    .put("username", s.username).put("email", s.username).put("display_name", s.username.substringBefore('@'))
                    .put("custom_attributes", JSONObject(customAttributes.toMap())))
            } ?: err(401, "Bad_OAuth_Token")
            data == "chatter/users/me" -> when {
                session == null -> invalid
                !apiEnabled -> apiError(403, "API_DISABLED_FOR_ORG", "API is not enabled for this Organization or Partner")
                else -> json(200, JSONObject().put("id", userId(session.username)).put("username", session.username))
            }
            sobject != null -> if (session == null) invalid else sobject.let { (type, id, field) -> fileRecord(type, id, field, url) }
            data == "connect/proxy/app-analytics-logging" -> if (session == null) invalid else MockResponse().setResponseCode(202)
            service == "/.well-known/auth-configuration" -> json(200, JSONObject().put("OrgId", ORG_ID).put("Url", site)
                .put("LoginPage", JSONObject().put("LoginPageUrl", "$site/login")).put("SamlProviders", JSONArray())
                .put("AuthProviders", JSONArray(authProviders.map { (n, u) -> JSONObject().put("Name", n).put("SsoUrl", u) })))
            service == "/secur/frontdoor.jsp" -> url.queryParameter("sid")?.takeIf(sessions::containsKey)
                ?.let { redirect(url.queryParameter("retURL") ?: site).addHeader("Set-Cookie", "sid=$it") } ?: redirect("$site/login")
            r.method == "GET" -> page(site)
            else -> MockResponse().setResponseCode(404)
        }
    }

    /**
     * A file record's fields (those the query names), or with [field] its data: a document, a document's latest version
     * (by its id) or an attachment.
     */
    private fun fileRecord(type: String, id: String, field: String, url: HttpUrl): MockResponse {
        val (fields, dataField, bytes) = when {
            type == "ContentDocument" -> documents[id]?.let {
                Triple(mapOf("Title" to it.title, "FileExtension" to it.extension, "LatestPublishedVersionId" to it.latestVersionId), null, null)
            }
            type == "ContentVersion" -> documents.values.firstOrNull { it.latestVersionId == id }
                ?.let { Triple(mapOf("Title" to it.title, "FileExtension" to it.extension), "VersionData", it.data) }
            type == "Attachment" -> attachments[id]?.let { Triple(mapOf("Name" to it.name, "ContentType" to it.contentType), "Body", it.body) }
            else -> null
        } ?: return apiError(404, "NOT_FOUND", "The requested resource does not exist")
        return when (field) {
            "" -> {
                val asked = url.queryParameter("fields")?.split(',') ?: fields.keys
                // Unlike the REST API, which adds an "attributes" object with the record's type
                // and URL, this stub returns only the requested fields plus Id.
                json(200, JSONObject(fields.filterKeys { it in asked }).put("Id", id))
            }
            dataField -> MockResponse().setBody(Buffer().write(bytes!!)).setHeader("Content-Type", "application/octet-stream")
            else -> apiError(400, "INVALID_FIELD", "No such column '$field' on $type")
        }
    }

    /** A login form; valid credentials go to the app's callback with a new session. */
    private fun authorize(r: RecordedRequest, url: HttpUrl, site: String): MockResponse {
        // This stub ignores response_type. It shows its own login form at the authorize URL and
        // always returns tokens in the redirect fragment. The real authorize endpoint redirects to
        // its login page and returns a code in the query when response_type is code.
        val redirectUri = url.queryParameter("redirect_uri")
        if (redirectUri.isNullOrEmpty() || url.queryParameter("client_id").isNullOrEmpty()) {
            return err(400, "invalid_client_id")
        }
        val f = if (r.method == "POST") form(r) else emptyMap()
        val username = f["username"]
        if (username == null || users[username] != f["password"]) {
            val error = if (username != null) "Wrong username or password" else ""
            return page("$error<form method=\"post\"><input name=\"username\"><input name=\"password\" type=\"password\"><button>Log In</button></form>")
        }
        val s = Session(username, site, UUID.randomUUID().toString())
        refreshTokens[s.refreshToken] = s
        val values = tokenValues(s) + ("refresh_token" to s.refreshToken) + ("sidCookieName" to "sid") +
            ("cookie-sid_Client" to UUID.randomUUID().toString()) +
            ("__Secure-has-sid" to "1")
        return redirect(redirectUri + "#" + values.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" })
    }

    private fun refresh(form: Map<String, String>): MockResponse {
        if (form["grant_type"] != "refresh_token") return err(400, "unsupported_grant_type")
        val s = refreshTokens[form["refresh_token"]] ?: return err(400, "invalid_grant")
        return json(200, JSONObject(tokenValues(s)))
    }

    /** A new access token of the session, with its servers and ids. */
    private fun tokenValues(s: Session) = mapOf(
        "access_token" to UUID.randomUUID().toString().also { sessions[it] = s }, "instance_url" to s.site, "id" to "${s.site}/id/$ORG_ID/${userId(s.username)}",
        "issued_at" to System.currentTimeMillis().toString(), "token_type" to "Bearer",
        "sfdc_community_url" to s.site, "sfdc_community_id" to COMMUNITY_ID,
    )

    private fun userId(name: String) = "005" + (name.hashCode().toLong() and 0xffffffffL).toString().padStart(12, '0')

    private fun form(r: RecordedRequest) = "http://x/?${r.body.clone().readUtf8()}".toHttpUrl()
        .let { u -> u.queryParameterNames.associateWith { u.queryParameter(it).orEmpty() } }

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code).setBody(body.toString())
        .setHeader("Content-Type", "application/json")

    private fun err(code: Int, error: String) = json(code, JSONObject().put("error", error))

    private fun apiError(code: Int, error: String, message: String) =
        json(code, JSONArray().put(JSONObject().put("errorCode", error).put("message", message)))

    private fun page(body: String) = MockResponse().setHeader("Content-Type", "text/html")
        .setBody("<!DOCTYPE html><html><head><title>Community</title></head><body>$body</body></html>")

    private fun redirect(location: String) = MockResponse().setResponseCode(302).setHeader("Location", location)

    private companion object {
        val SERVICE = Regex("/(services|id|secur|\\.well-known)/")
        val DATA = Regex("/services/data/v[\\d.]+/(.*)")
        val SOBJECT = Regex("sobjects/(\\w+)/(\\w+)/?(\\w*)")
        const val OAUTH = "/services/oauth2"
        const val ORG_ID = "00D000000000001EAA"
        const val COMMUNITY_ID = "0DB000000000001GAA"
    }
}
