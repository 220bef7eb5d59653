/*
 * Loads a URL or opens a record in a web view, waits for the page to report its state, and returns
 * the outcome. Each operation resets the callback first, then starts the web view load, then waits
 * on the auth check, then waits for bootstrap or JS readiness. The whole wait is limited by a
 * timeout. Two state flows hold the latest load and record results between calls, and loadUrl
 * reads its flow to decide whether to load again. Each operation runs inside withMarkers, which
 * starts the TabLoadStarted marker and ends it with an error when the outcome's attributes report
 * one.
 */
package com.obnerex.community.navigation.urlloader

import androidx.annotation.VisibleForTesting
import com.obnerex.community.activity.SPLASH_TIMING
import com.obnerex.community.ailtn.AiltnEventAttributes
import com.obnerex.community.ailtn.buildErrorEvent
import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometricsv2.CommunitiesBiometricsService
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.navigation.FrontDoorManager
import com.obnerex.community.navigation.UrlLoaderCallback
import com.obnerex.community.navigation.WebViewUrlLoader
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.uri.urlloader.AuthRequiredCallback
import com.obnerex.community.uri.withoutQueryParams

import java.net.URI

import kotlin.NoWhenBranchMatchedException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Marker calls such as start, endError and mark are delegated to markerScope. awaitLoadedTimeoutMs
 * defaults to the cumulative splash timeout.
 */
class UrlLoader2Impl(
    private val getCurrentUrl: () -> URI?,
    private val location: URI?,
    private val frontDoorManager: FrontDoorManager,
    private val markerScope: MarkerScope<GlobalMarker>,
    private val webViewUrlLoader: WebViewUrlLoader,
    private val authRequiredCallback: AuthRequiredCallback,
    private val urlLoaderCallback: UrlLoaderCallback,
    @VisibleForTesting internal val awaitLoadedTimeoutMs: Long = SPLASH_TIMING.cumulativeTimeoutMs
) : UrlLoader2, MarkerScope<GlobalMarker> by markerScope {

    /**
     * Persists across calls and is only cleared back to NotLoaded by reset; loadUrl reads it to
     * decide whether to skip a load.
     */
    @VisibleForTesting
    internal val loadUrlResult = MutableStateFlow<LoadUrlResult>(LoadUrlResult.UrlNotLoaded.NotLoaded)
    private val openRecordResult = MutableStateFlow<OpenRecordResult>(OpenRecordResult.RecordNotOpened.NotOpened)

    @VisibleForTesting
    internal fun loadedUrl(): LoadUrlResult = loadUrlResult.value

    override suspend fun loadUrl(mode: LoadUrlMode): LoadUrlResult {
        val current = loadUrlResult.value

        val result = when {
            // While a load is in progress or auth is required, every mode returns the current
            // state without loading, until reset clears it.
            current is LoadUrlResult.UrlNotLoaded.Loading -> current
            current is LoadUrlResult.AuthRequired -> current

            mode is LoadUrlMode.Force -> loadUrl(mode.url)

            // The front door URL is derived from location; with no location, nothing loads and the
            // result is NotLoaded.
            mode is LoadUrlMode.Frontdoor -> {
                location?.let { loc ->
                    loadUrl(frontDoorManager.frontDoorIfNeeded(loc))
                } ?: LoadUrlResult.UrlNotLoaded.NotLoaded
            }

            // Location loads only from the NotLoaded state, so an already loaded page is not
            // reloaded.
            mode == LoadUrlMode.Location -> when {
                location == null -> current
                current is LoadUrlResult.UrlNotLoaded.NotLoaded -> loadUrl(location)
                else -> current
            }

            mode == LoadUrlMode.ForceLocation -> {
                location?.let { loadUrl(it) } ?: LoadUrlResult.UrlNotLoaded.NotLoaded
            }

            // Home reloads location when nothing is loaded yet or when the web view has moved away
            // from location, with query parameters ignored in the comparison.
            mode == LoadUrlMode.Home -> when {
                current == LoadUrlResult.AuthRequired -> LoadUrlResult.AuthRequired

                (current is LoadUrlResult.UrlNotLoaded.NotLoaded || !isCurrentUrlHome()) ->
                    location?.let { loadUrl(it) } ?: LoadUrlResult.UrlNotLoaded.NotLoaded

                else -> current
            }

            else -> throw NoWhenBranchMatchedException()
        }

        // Overwrites the Loading value set inside the private loadUrl with the final result.
        loadUrlResult.value = result
        return result
    }

    private suspend fun loadUrl(url: URI) = withMarkers {
        // The query may carry session parameters, so it is left out of the log
        GlobalServices.logger.i("Loading url ${url.withoutQueryParams}")
        loadUrlResult.value = LoadUrlResult.UrlNotLoaded.Loading

        // When biometrics block loading, the wait is not bounded by the timeout and its exceptions
        // are not turned into NotLoaded here.
        if (CommunitiesBiometricsService.shouldBlockUrlLoading) {
            return@withMarkers loadUrlResult(url)
        }

        return@withMarkers try {
            withTimeout(awaitLoadedTimeoutMs) {
                loadUrlResult(url)
            }
        } catch (t: Throwable) {
            // Any Throwable, including the TimeoutCancellationException from withTimeout, becomes
            // NotLoaded with an error event, so the caller gets a result instead of an exception;
            // only the caller's own cancellation is thrown on.
            currentCoroutineContext().ensureActive()
            LoadUrlResult.UrlNotLoaded.NotLoaded to buildEventAttributes(LoadingEvent.ExceptionEvent(t))
        }
    }

    private suspend fun loadUrlResult(url: URI): Pair<LoadUrlResult, AiltnEventAttributes> {
        // The callback is reset before the web view is asked to load, and the awaits below then
        // wait on that callback.
        urlLoaderCallback.reset()

        webViewUrlLoader.loadUrl(url)

        // When auth is required, the bootstrap is never awaited, and the result is AuthRequired
        // with an error event.
        return if (authRequiredCallback.awaitIsAuthRequired()) {
            LoadUrlResult.AuthRequired to buildEventAttributes(LoadingEvent.AuthRequiredEvent)
        } else {
            val bootstrapJson = urlLoaderCallback.awaitBootstrapped()
            LoadUrlResult.LoadedUrl(url = url, bootstrapJson = bootstrapJson) to buildEventAttributes(LoadingEvent.SuccessEvent)
        }
    }

    /**
     * Mirrors loadUrl but keeps its own state flow. Both the blocked path and the timed path store
     * their result in openRecordResult. Earlier state never causes a record opening to be skipped.
     */
    override suspend fun openRecord(pageRef: String, startPage: URI) = withMarkers {
        openRecordResult.value = OpenRecordResult.RecordNotOpened.Opening

        if (CommunitiesBiometricsService.shouldBlockUrlLoading) {
            return@withMarkers openRecordResult(pageRef, startPage).also {
                openRecordResult.value = it.first
            }
        }

        return@withMarkers try {
            withTimeout(awaitLoadedTimeoutMs) {
                openRecordResult(pageRef, startPage)
            }
        } catch (t: Throwable) {
            currentCoroutineContext().ensureActive()
            OpenRecordResult.RecordNotOpened.NotOpened to buildEventAttributes(LoadingEvent.ExceptionEvent(t))
        }.also {
            openRecordResult.value = it.first
        }
    }

    /**
     * The start page must load and pass the auth check before the record is opened. JS readiness
     * is awaited before and after openRecord, so the returned OpenedRecord follows a settled page.
     */
    private suspend fun openRecordResult(pageRef: String, startPage: URI): Pair<OpenRecordResult, AiltnEventAttributes> {
        urlLoaderCallback.reset()

        webViewUrlLoader.loadUrl(startPage)
        if (authRequiredCallback.awaitIsAuthRequired()) {
            return OpenRecordResult.AuthRequired to buildEventAttributes(LoadingEvent.AuthRequiredEvent)
        }
        urlLoaderCallback.awaitJSReady()
        webViewUrlLoader.openRecord(pageRef)
        urlLoaderCallback.awaitJSReady()

        return OpenRecordResult.OpenedRecord(pageRef, startPage) to buildEventAttributes(LoadingEvent.SuccessEvent)
    }

    /**
     * Returns both flows to their initial states, which lifts the Loading or AuthRequired gate, so
     * the next loadUrl call can load.
     */
    override suspend fun reset() {
        mark(GlobalMarker.UrlLoaderReset)

        loadUrlResult.value = LoadUrlResult.UrlNotLoaded.NotLoaded
        openRecordResult.value = OpenRecordResult.RecordNotOpened.NotOpened
        urlLoaderCallback.reset()
    }

    /**
     * Wraps a UrlLoader2 operation in the [GlobalMarker.TabLoadStarted] marker:
     *  - Starts the marker before the operation runs
     *  - Ends it with an error when the [AiltnEventAttributes] emitted by the operation report one
     */
    private suspend fun <R> withMarkers(
        block: suspend () -> Pair<R, AiltnEventAttributes?>
    ): R {
        // Declared outside try so the catch can read it. It is non-null there only if block
        // returned before the throw.
        var result: Pair<R, AiltnEventAttributes?>? = null

        try {
            start(GlobalMarker.TabLoadStarted)

            result = block()
            val (returnValue, errorEvent) = result

            // The marker is ended here only when the attributes report an error; successful
            // outcomes return without ending it.
            if (errorEvent?.isError == true) {
                endError(GlobalMarker.TabLoadStarted, { result?.second?.let { attributes(it.toJson()) } })
            }

            return returnValue
        } catch (t: Throwable) {
            if (result?.second?.isError == true) {
                endError(GlobalMarker.TabLoadStarted, { result?.second?.let { attributes(it.toJson()) } })
            }

            throw t
        }
    }

    /**
     * Compares both URLs without query parameters on the AppScope context. When both are null,
     * they compare equal, so the current URL counts as home.
     */
    private suspend fun isCurrentUrlHome(): Boolean {
        return withContext(AppScope.coroutineContext) {
            getCurrentUrl()?.withoutQueryParams == location?.withoutQueryParams
        }
    }

    /**
     * Auth and exception events become error attributes, and the exception's message is passed as
     * the error message. Success gets plain event attributes.
     */
    private fun buildEventAttributes(event: LoadingEvent): AiltnEventAttributes = when (event) {
        is LoadingEvent.AuthRequiredEvent ->
            buildErrorEvent(GlobalServices.userManager, errorMsg = "Authentication Required")

        is LoadingEvent.ExceptionEvent ->
            buildErrorEvent(GlobalServices.userManager, errorMsg = event.t.message)

        is LoadingEvent.SuccessEvent ->
            buildEventAttr(GlobalServices.userManager)
    }

    /**
     * Internal outcome kinds used only to choose which attributes buildEventAttributes produces.
     */
    private sealed class LoadingEvent {
        object SuccessEvent : LoadingEvent()
        object AuthRequiredEvent : LoadingEvent()
        class ExceptionEvent(val t: Throwable) : LoadingEvent()
    }
}
