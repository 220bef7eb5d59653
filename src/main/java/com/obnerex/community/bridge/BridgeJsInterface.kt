/*
 * Exposes a JavaScript-callable bridge object to the webview. Each call passes the action name and
 * JSON text to the dispatcher, and the dispatch result decides between a rejected promise and a
 * promise that runs the action. The activity is held only weakly, so if it has been collected, the
 * promise just logs a warning. SSO URLs open in an external browser with cookies preserved, other
 * URIs go through the activity's native navigation manager, and download actions become metadata
 * for the download processor.
 */
package com.obnerex.community.bridge

import android.webkit.JavascriptInterface

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.downloads.DownloadActionProcessor
import com.obnerex.community.downloads.DownloadFileMetadata
import com.obnerex.community.interfaces.JsInterface
import com.obnerex.community.uri.isSsoUrl

import java.lang.ref.WeakReference

/**
 * JavaScript interface to be used within the Webview for invoking various NativeBridge javascript actions
 */
class BridgeJsInterface(
    private val logger: Logger,
    private val activity: WeakReference<CommunitiesWebviewActivity>,
    private val promiseManager: BridgePromiseManager,
    private val actionDispatcher: ActionDispatcher,
    private val downloadActionProcessor: DownloadActionProcessor,
) : JsInterface {

    override val jsName: String
        get() = "_NativeBridge"

    /**
     * Page script calls this method. Every dispatch outcome returns a promise: invalid JSON or an
     * unknown action name gives a rejected promise instead of an exception.
     */
    @Suppress("UNUSED")
    @JavascriptInterface
    fun invokeNative(actionName: String, actionData: String): Promise<*> {
        return when (val result = actionDispatcher.dispatch(actionName, actionData)) {
            is ActionDispatcher.DispatchResult.Ok -> {
                onActionOk(result.action)
            }
            is ActionDispatcher.DispatchResult.InvalidJson -> {
                logger.e("Promise rejected due to invalid JSON", result.error)
                promiseManager.reject(result.error)
            }
            ActionDispatcher.DispatchResult.InvalidAction -> {
                logger.e("Promise rejected due to invalid action: $actionName")
                // For an action name of foo, the rejection message reads: No action "foo" found.
                promiseManager.reject(Throwable("No action \"$actionName\" found."))
            }
        }
    }

    private fun onActionOk(action: Action): Promise<*> {
        // The weak reference is read once, so the same strong reference is used for the null check
        // and is captured by the promise blocks below.
        val activityRef = activity.get()
        return if (activityRef == null) {
            promiseManager.promise {
                logger.w("Activity is gone")
            }
        } else {
            when (action) {
                is Action.NavigateToExternalUri -> {
                    val stringUrl = action.uri.toString()
                    // The auth config's current value is read on each call, so the SSO check uses
                    // whatever config is current at that moment.
                    val authConfig = GlobalServices.authConfigUpdater.authConfig.value
                    if (isSsoUrl(stringUrl, authConfig)) {
                        promiseManager.promise {
                            with(activityRef) {
                                startExternalBrowser(
                                    this,
                                    action.uri,
                                    preserveCookies = true
                                )
                            }
                        }
                    } else {
                        promiseManager.promise {
                            activityRef.nativeNavigationManager.show(activityRef, action.uri)
                        }
                    }
                }
                is Action.DownloadFile -> {
                    promiseManager.promise {
                        // A null field id gives a null field type. Otherwise only the part after
                        // the last dot is kept, so "Account.Photo" gives "Photo".
                        downloadActionProcessor.processRequest(
                            DownloadFileMetadata(
                                action.recordId,
                                action.fieldId?.let { fieldId -> getFieldType(fieldId) },
                                action.downloadUrl
                            ),
                            activityRef
                        )
                    }
                }
            }
        }
    }

    /**
     * The page names a file field as "Object.Field"; the field's own name is what tells how the
     * file is fetched.
     */
    private fun getFieldType(fieldId: String): String = fieldId.substringAfterLast('.')
}
