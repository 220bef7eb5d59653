/*
 * Maps each URL the WebView is about to load to an action and turns it into the override answer,
 * where true means the app handles the URL and false lets the WebView load it. Each action is also
 * recorded as a marker on the instrumentation scope. Managed locations go to the activity to show,
 * and logout URLs log the user out. Frontdoor URLs branch on the auth state, and for logged-in
 * users an API access check either logs them out or leads on to a session refresh.
 */
package com.obnerex.community.webview

import android.webkit.WebView

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.faultcheck.AccessFaultManager.AccessResult
import com.obnerex.community.marker.CommunityLogoutReason
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.model.AuthState
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.scopes.InstrumentationScope
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.uri.Location2
import com.obnerex.community.uri.Location2.Managed
import com.salesforce.androidsdk.auth.OAuth2

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Decides whether the webview should override the loading of a URL and carries out the resulting navigation.
 */
class OverrideUrlLoadingManager(
	private val activity: CommunitiesWebviewActivity,
	private val userManager: CommunityUserManager,
	private val markerScope: MarkerScope<GlobalMarker>,
) : MarkerScope<GlobalMarker> by markerScope {
	@Suppress("ComplexMethod", "NestedBlockDepth")
	fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
		// The action is computed once and used for both the marker and the returned decision.
		val action = getOverrideUrlLoadingAction(url, activity.authConfig)
		// Launched rather than awaited, so marking never delays the override decision.
		InstrumentationScope.launch {
			mark(GlobalMarker.CommunityOverrideUrlLoading, overrideUrlLoadingBlock(action, url))
		}

		return when (action) {
			// Returning true without loading anything keeps the WebView from navigating to a URL
			// that produced an error action.
			OverrideUrlLoadingAction.ShowErrorToast -> true
			is OverrideUrlLoadingAction.ShowLocation ->
				when (val location = action.location) {
					Location2.FrontDoor -> {
						// Starts as true, and the frontdoor handling below runs in a coroutine on
						// the activity's scope.
						var shouldOverride = true
						GlobalServices.logger.i("The community has been frontdoored")
						activity.launch {
							when (userManager.authState) {
								AuthState.NotLoggedIn -> {
									// Skips the auth check once the activity is finishing.
									if (!activity.isFinishing) {
										activity.urlOverrideSelector.active().checkIfAuthRequired(webView, activity)
									}
								}

								AuthState.IsLoggedIn -> {
									GlobalServices.logger.i(
										"The user is logged in, so this frontdoor URL must be for a session refresh.")
									// Marked before the access check, so the marker comes ahead of
									// any logout or redirect that follows.
									mark(GlobalMarker.SessionRefreshMayStart, sessionRefreshBlock())
									// a failing access check is treated as an error result, unless the
									// activity's scope was cancelled meanwhile
									val accessResult = try {
										GlobalServices.accessFaultManager.performApiAccessCheck()
									} catch (_: Throwable) {
										ensureActive()
										AccessResult.ERROR
									}
									// NOACCESS logs out with error code 0, and FAIL passes its own
									// code. Every other result, including the ERROR from a thrown
									// check, falls through to the redirect-or-load branch.
									if (accessResult is AccessResult.NOACCESS) {
										userManager.logout(
											activity,
											reason = CommunityLogoutReason(
												logoutReason = OAuth2.LogoutReason.TOKEN_EXPIRED,
												errorCode = 0,
												errorReason = accessResult.accessMessage(),
											))
									} else if (accessResult is AccessResult.FAIL) {
										userManager.logout(
											activity,
											reason = CommunityLogoutReason(
												logoutReason = OAuth2.LogoutReason.TOKEN_EXPIRED,
												errorCode = accessResult.code,
												errorReason = accessResult.accessMessage(),
											))
									} else {
										// Only the mobile auth redirect and the login URL with
										// ec=302 start a session refresh redirect; any other
										// frontdoor URL loads in the WebView, here, since the
										// override was already answered.
										shouldOverride = if (url?.contains("/services/identity/mobileauthredirect") == true ||
											url?.contains("/login?ec=302") == true
										) {
											BackgroundScope.launch {
												refreshSessionRedirect()
											}
											true
										} else {
											url?.let { webView?.loadUrl(it) }
											false
										}
									}
								}

								// Nothing is done while logging out, and any other auth state is
								// ignored too.
								AuthState.LoggingOut -> {
									GlobalServices.logger.w(
										"The user is logging out. The frontdoor URL request will be ignored.")
								}

								else -> {}
							}
						}
						shouldOverride
					}

					is Managed.External -> {
						// External, external browser, in-app browser and shared cookie locations
						// are all handed to the activity, and true keeps the WebView from loading
						// them.
						activity.show(location)
						true
					}

					is Managed.ExternalBrowser -> {
						activity.show(location)
						true
					}

					is Managed.InAppBrowser -> {
						activity.show(location)
						true
					}

					is Managed.WithinApp -> false
					is Managed.Logout -> {
						// The logout is launched on the app scope while true is returned at once,
						// so the WebView never loads the logout URL.
						AppScope.launch {
							GlobalServices.logger.i(
								"The community has redirected to the logout URL. Logging out the user.")

							userManager.logout(
								activity,
								reason = CommunityLogoutReason(
									logoutReason = OAuth2.LogoutReason.USER_LOGOUT,
								))
						}
						true
					}

					is Managed.SharedCookie -> {
						activity.show(location)
						true
					}
				}
		}
	}

	/**
	 * Suspends until the global mobile auth redirect for this activity returns. It is called only
	 * from the frontdoor branch for logged-in users.
	 */
	private suspend fun refreshSessionRedirect() {
		GlobalServices.mobileAuthRedirect(activity)
	}
}
