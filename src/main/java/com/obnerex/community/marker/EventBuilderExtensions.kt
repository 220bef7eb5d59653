/*
 * Extension functions on InstrumentationEventBuilder that attach named key-value attributes to
 * analytics events, mostly through setAttributes with pairs. Values come from the arguments or
 * from app-wide objects such as GlobalServices' user manager and marker scope. URLs pass through
 * the private redact helpers, which hide query strings before the URL is recorded.
 * setSnapshotDetection instead builds and returns a separate JSONObject, blocking the calling
 * thread while it reads the community type and login state.
 */
package com.obnerex.community.marker

import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.deeplink.DeepLink
import com.obnerex.community.model.AuthState
import com.obnerex.community.push.NotificationType
import com.obnerex.community.service.UserManager
import com.obnerex.community.uri.Location2
import com.obnerex.community.utils.AppUtils
import com.obnerex.community.webview.OverrideUrlLoadingAction
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.net.URI
import java.util.UUID

/**
 * A null orgId is recorded as the literal "orgId:not_logged_in", so the OrgID key is always
 * present.
 */
fun InstrumentationEventBuilder.setPlaygroundUsageSnapshot(
    communityUrl: URI,
    loginUrl: URI,
    urlSource: IsCommunitySelectedUrlSource,
    orgId: String?,
    isUserLoggedIn: Boolean
) = setAttributes(
    "CommunityURL" to communityUrl.toString(),
    "LoginURL" to loginUrl.toString(),
    "OrgID" to (orgId ?: "orgId:not_logged_in"),
    "UrlSource" to urlSource.name,
    "UserLoggedIn" to isUserLoggedIn
)

fun InstrumentationEventBuilder.setColdStart(wasProcessCreated: Boolean) = setAttributes(
    "wasAppCreated" to wasProcessCreated
)

fun InstrumentationEventBuilder.setAppCenterDiagnosticId(id: UUID) = setAttributes(
    "diagnosticId" to id
)

fun InstrumentationEventBuilder.setPushNotificationType(notificationType: NotificationType) {
    // Builds the whole attribute object from the user manager's event attributes, then adds "type"
    // as the notification's class simple name; for an anonymous class simpleName is null and the
    // value becomes "null".
    attributes(
        buildEventAttributesObj(buildEventAttr(GlobalServices.userManager))
            .put("type", notificationType::class.simpleName.toString())
    )
}

fun InstrumentationEventBuilder.setTab(idx: Int) = setAttributes(
    "index" to idx
)

fun InstrumentationEventBuilder.setCause(cause: SessionRefreshCause) {
    setAttributes("cause" to cause.name)
}

fun InstrumentationEventBuilder.setAction(action: OverrideUrlLoadingAction, url: String?) {
    setAttributes(
        "action" to when (action) {
            // The when is exhaustive over the action and location types; for example, ShowLocation
            // with FrontDoor is logged as "RefreshSessionOrLogin", and a null or unparsable url as
            // "(no url)".
            OverrideUrlLoadingAction.ShowErrorToast -> "ShowErrorToast"
            is OverrideUrlLoadingAction.ShowLocation -> when (action.location) {
                is Location2.Managed.WithinApp -> "WithinApp"
                Location2.FrontDoor -> "RefreshSessionOrLogin"
                is Location2.Managed.Logout -> "PerformLogout"
                is Location2.Managed.External -> "ExternalUrl"
                is Location2.Managed.ExternalBrowser -> "ExternalBrowser"
                is Location2.Managed.InAppBrowser -> "InAppBrowser"
                is Location2.Managed.SharedCookie -> "SharedCookie"
            }
        },
        "url" to (url?.redact()
            ?: "(no url)")
    )
}

fun InstrumentationEventBuilder.setIsLoggedIn(userManager: UserManager) {
    // Only AuthState.IsLoggedIn counts as logged in; every other state records false.
    setAttributes(
        "isUserLoggedIn" to (userManager.authState == AuthState.IsLoggedIn)
    )
}

// Returns null when the string is not a valid URI.
private fun String.redact(): Any? = try {
    // Catching Throwable turns any parse failure, such as a URISyntaxException, into null.
    URI(this).redact()
} catch (e: Throwable) {
    null
}

// Strips a non-blank query so that it does not end up in the event attributes.
private fun URI.redact(): Any =
    if (!query.isNullOrBlank()) {
        "${URI(scheme, authority, path, null, null)} (query hidden)"
    } else {
        this
    }

fun InstrumentationEventBuilder.setDeepLink(
    deepLink: DeepLink,
    markerScope: MarkerScope<GlobalMarker> = GlobalServices.markerScope
) {
    // isColdStart reports whether AppColdStart has been started in the given marker scope.
    setAttributes(
        "source" to deepLink.source.toString(),
        "isColdStart" to markerScope.isStarted(GlobalMarker.AppColdStart)
    )
}

fun InstrumentationEventBuilder.setIsSuccess(isSuccess: Boolean) {
    setAttributes("isSuccess" to isSuccess)
}

fun InstrumentationEventBuilder.setSnapshotDetection(enable : Boolean) : JSONObject {
    val map = JSONObject()
    // runBlocking blocks the caller until both AppUtils calls finish; the result is returned, not
    // set on the builder.
    runBlocking {
        val communityType = AppUtils.getCommunityType()
        map.put("communityType", communityType)
        map.put("isUserLoggedIn", AppUtils.isUserLoggedIn())
        map.put("enabled",enable)
    }
    return map
}
