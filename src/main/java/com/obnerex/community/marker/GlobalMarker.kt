package com.obnerex.community.marker

/**
 * Every entry's markerType defaults to Performance. Entries that pass an argument override it with
 * Error, Interaction or PageView.
 */
enum class GlobalMarker(
    override val markerType: MarkerType = MarkerType.Performance
) : CommunityMarker {
    // tracks how long it takes to load the native code
    NativeLoad,

    // tracks how long it takes to select a community
    IsCommunitySelected,

    /**
     * Marked with the Legacy annotation, unlike every other entry.
     */
    @Legacy
    AppSession,

    // TODO: migrate these to instrumentation events
    TabLoadStarted,
    /**
     * The end point paired with TabLoadStarted.
     */
    TabLoadCompleted,

    /**
     * This entry is an Error type, but the alert variant below keeps the default Performance type.
     */
    InternalServerErrorDisplayed(MarkerType.Error),
    InternalServerErrorAlertDisplayed,

    /*
     * marks when the app process was first created before any activity is possibly created.
     * If the base activity is resumed or created, it'll automatically be related to this.
     */
    ProcessCreated,

    /*
     * tracks how long it takes to create the Main Activity and finish onResume.
     * This prevents things that ought to be started before onResume, like we'll
     * probably do with compose, etc.
     */
    AppColdStart,
    /**
     * Along with AppReload, this is a start variant beside AppColdStart. Both use the default
     * Performance type.
     */
    AppWarmStart,
    AppReload,

    // tracks when there's a deep link. Of note, any activity related to this marker will be finished
    AppDeepLink(MarkerType.Interaction),

    // tracks when a push notification callback is used
    AppPushNotification(MarkerType.Interaction),

    /*
     * these things have to do with fetching Authentication configuration
     * probably, tough to know.
     */
    AuthConfigRequest,
    /**
     * Success and failure outcomes of AuthConfigRequest. Both keep the default Performance type,
     * not Error.
     */
    AuthConfigSuccessful,
    AuthConfigFailed,

    /**
     * Uses the default Performance type even though it names a failure.
     */
    PreloadCheckFailed,

    // tracks the I logged out of my org button.
    AppLogout(MarkerType.Interaction),

    // tracks when the app is brought into focus, even when uses biometrics
    MainForegrounded,

    // tracks when the app loses focus, even loses the use of biometrics
    MainBackgrounded,

    // tracks how long it takes to create the first page
    MainCreated,

    // tracks how long it takes to destroy the first page
    MainDestroyed,

    /*
     * tracks how long it takes for a user to actually select a community which includes
     * the amount of time it takes for them to interact with it.
     */
    CommunitySelected,

    /*
     * tracks how long it takes for them to accept the EULA, includes the amount of time it takes
     * for a user to interact with the EULA checkbox and accept button
     * TODO collect metrics about login failures?
     */
    PlaygroundAcceptedEula,

    /*
     * tracks how long they spent recording the activity , includes the amount of time it takes
     * for a user to start the recording and stop the recording
     */
    PlaygroundShowingActivity,

    //tracks how long it takes to load the community
    CommunityLoad,

    /*
     * tracks how long it takes for the window.onload to complete
     * for subsequent page loads
     */
    CommunityFullLoad,

    /**
     * This entry and the splash entries below use the default Performance type.
     */
    CommunityJavaScriptCallbackInvoked,

    CommunitySplashShown,

    // tracks how long the splash is shown
    CommunitySplashHidden,

    // loaded after the timeout
    CommunityLoadedAfterTimeout,

    /**
     * A splash-hidden variant distinct from CommunitySplashHidden, split out by the
     * SurfaceApiDisabled condition.
     */
    CommunitySplashHiddenSurfaceApiDisabled,

    /**
     * Uses the default Performance type.
     */
    CommunityWebkitUpgradeShown,

    /*
     * tracks the duration the web code was waiting to hear from the nat code
     * about whether to continue with the request/response to the url.
     */
    CommunityOverrideUrlLoading,

    //tracks time it takes to load the prelogin page
    SplashLoad(MarkerType.PageView),

    // the app checks for errors, so that users can try again
    ErrorCheckDismissedBySwipe,
    /**
     * Pairs with ErrorCheckDismissedBySwipe to separate the two ways of dismissing the error
     * check.
     */
    ErrorCheckDismissedByCloseButton,

    /*
     * this marker was a lesser version of [GlobalMarker.AuthCodeSent]: it was emitted to indicate
     * when the user had logged in and then we noticed the download was missing due to how the login
     * activity needed to save the promise of the download somewhere.
     */
    NativeDownloadsPromptedLogin,

    // this marker was for when we start the login flow to complete a download
    NativeDownloadsStartedLogin,

    // this marker was for when we got metadata for a file after we proceeded past the login flow
    NativeDownloadsFoundFileMetadata,

    // this tracks the duration of a download
    FileDownload,

    // when people opt to send feedback
    FeedbackOpenedExternalApp,
    /**
     * The second feedback outcome, beside FeedbackOpenedExternalApp. It uses the default
     * Performance type.
     */
    FeedbackRegisteredAppCenter,

    /**
     * One of the entries given the Interaction type.
     */
    SendEventLogs(MarkerType.Interaction),

    // tracks when a custom tab is shown
    CustomTabsTabShown,

    // tracks when a custom tab is hidden
    CustomTabsTabHidden,

    // tracks the user launching an external url
    ExternalURL(MarkerType.Interaction),

    // tracks the time it takes to navigate to the login page
    NativeLoginLoadingUrl,

    // tracks the time it takes for the user to authenticate
    NativeLoginAuthenticated,

    // tracks the time it takes the user to click the login error "OK" button
    NativeLoginError,

    // tracks when a push notification is received
    PushReceived,

    // tracks when the push payload is parsed
    PushPayloadParsed,

    // tracks the thumbnail url, if it exists
    PushThumbnailUrlNormalized,

    // tracks the thumbnail url, if it exists
    PushThumbnailImageLoaded,

    // fetching of push notification upon receipt
    PushNotificationFetched,

    // tracks time when push notification is displayed
    PushOsNotificationShown,

    // tracks time it takes to register an upgrading user for push notifications
    PushRegisteredOnUpgrade,

    // tracks that an upgrading user skipped registering for push notifications
    PushNotRegisteredOnUpgrade,

    // initialize the marketing cloud
    MarketingCloudInitialized(MarkerType.Interaction),

    // an error occurred while requesting an access token, this means some functionality
    // will degrade.
    MarketingCloudInitializedWithDegradedFunctionality,

    // tracks the failure to initialize the marketing cloud
    MarketingCloudInitializationFailed(MarkerType.Interaction),

    // tracks the time it takes to get the first FCM token
    MarketingCloudFirebaseTokenReceived,

    // tracks the time it takes to first receive the user's contact id from the marketing cloud
    MarketingCloudContactIdAvailable(MarkerType.Interaction),

    // tracks when an unhandled javascript action is requested
    BridgeUnsupportedAction,

    // tracks the time it takes to load a resource from the cache
    ImageRetrievedFromCache,

    // tracks when our resource cache doesn't contain a resource
    ImageNotInCache,

    // tracks the time it takes to add a resource to the cache, always goes to disk first, then applies
    ImageAddedToCache,

    // tracks how long it takes to remove data
    ImageCacheRemovingExpired,

    // tracks things that couldn't be cached
    ImageCacheFailedToWriteBitmap,
    /**
     * Each image cache failure entry keeps the default Performance type, not Error. Only the step
     * that failed differs.
     */
    ImageCacheFailedToEditEntry,
    ImageCacheFailedToGetSnapshot,
    ImageCacheFailedToEvictAll,
    ImageCacheFailedToDeleteCache,
    ImageCacheFailedToWriteTimestamp,
    ImageCacheFailedToReadTimestamp,
    ImageCacheFailedToGetSize,

    // tracks the time it takes to process a request for navigation, including network
    NativeNavigationLoading,

    // tracks that we parsed the json
    NativeNavigationJsonParsed,

    // tracks the time it takes to create the tab and add the listeners
    NativeNavigationCreatedTab,

    // tracks the time it takes to load the tab
    NativeNavigationSelectedTab,

    // tracks the time it takes to begin preloading the tabs
    NativeNavigationBeginPreloadTab,

    // tracks the time it takes to update the cache of tabs, this is always done in the
    // background
    NativeNavigationCacheUpdatedInBackground,

    // tracks when we clear the cache
    NativeNavigationCacheCleared,

    // tracks the time it takes to perform a request to fetch the experience from the server
    NativeNavigationExperience,

    // tracks when the user goes back to the original tab via the overflow menu
    NativeNavigationOverflowWentBack,

    // tracks when the user exits to a different view via the overflow menu
    NativeNavigationOverflowExitedApp,

    // tracks the fact that we were supposed to build the UI but did not
    NativeNavigationNotBuildingUi,

    // tracks the time it takes to inflate the view and add it to the main content
    NativeNavigationBuiltUi,

    // tracks when we re-create the UI
    NativeNavigationReloadUi,

    /*
     * tracks how long it takes for the user to select the tab. It starts
     * after the component tree is created and ends before the tab is fully loaded.
     *
     * This includes the time that it takes to reload the page into the webview
     * post-build
     */
    NativeTabNavigation(MarkerType.Interaction),

    // launch a login flow from the native tab flow
    NativeNavigationLaunchLogin,

    // we detect a flow where you may need to acquire new cookies
    SessionRefreshMayStart,

    // tracks the time it takes to refresh a session
    SessionRefresh,

    // tracks the time it takes to refresh a session from a 401 Error
    SessionRefreshFrom401Error,
    /**
     * Placed among the session refresh entries and keeps the default Performance type.
     */
    UserAndClientRefresh,

    // when the session was revoked somehow or something else
    SessionRevoked(MarkerType.Error),
    SessionRevokedFailed(MarkerType.Error),

    // there was an error when looking for the account
    SessionAccountNotFound(MarkerType.Error),
    /**
     * The cookie success entry keeps the default type, while its failure counterpart below is
     * typed Error.
     */
    SessionCookiesSet,
    SessionCookiesFailed(MarkerType.Error),
    /**
     * Typed Error, while SessionRefresh and SessionRefreshFrom401Error use Performance.
     */
    SessionRefreshFailed(MarkerType.Error),
    SessionFrontDoorFailed(MarkerType.Error),

    /**
     * The front door refresh, cookie clearing and url loader entries all use the default
     * Performance type.
     */
    RefreshWithFrontDoor,
    ClearAllCookies,
    ClearSessionCookies,
    UrlLoaderAlreadyLoading,
    UrlLoaderReset,
    UrlLoaderLoading,
    UrlLoaderComplete,

    // tracks the time it takes to validate the user with biometrics
    Biometric,
    /**
     * These biometric sub-entries split between the default type and Interaction. Only the button
     * press and authentication count as interactions.
     */
    BiometricsUsedLegacyFallback,
    BiometricsActiveActivityIsNull,
    BiometricLoginButtonPressed(MarkerType.Interaction),
    BiometricAuthentication(MarkerType.Interaction),

    // intercept a url that might be enhanced
    EnhancedDomainUrlRedirect,

    // represents the force upgrade popup as non blocking where you can either accept or cancel.
    ForceUpgradePopup(MarkerType.Interaction),
    /**
     * Accept and cancel outcomes of ForceUpgradePopup, all typed Interaction.
     */
    ForceUpgradePopupAccept(MarkerType.Interaction),
    ForceUpgradePopupCancel(MarkerType.Interaction),

    // when I press the login button
    LoginRequestSent(MarkerType.Interaction),

    // tracks the time it takes to receive the authentication code after the user has finished
    // the login flow.
    AuthCodeSent(MarkerType.Interaction),

    // when the server fails to make a request due to an I/O error
    ServerErrorReceived(MarkerType.Interaction),

    // when the identity provider throws a random error after signing in
    SPErrorReceived(MarkerType.Interaction),

    /**
     * Uses the default Performance type, unlike SnapshotDetection below, which is typed
     * Interaction.
     */
    GaterFlagsFetch,

    // fetch flags from Probe Server(SnapShot Detection)
    SnapshotDetection(MarkerType.Interaction),

    // when the page was done loading and it declared that it was published with the ui available
    PublishedWithUiAvailable(MarkerType.Interaction),
}
