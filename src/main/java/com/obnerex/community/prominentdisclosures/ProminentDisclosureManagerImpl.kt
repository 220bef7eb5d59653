package com.obnerex.community.prominentdisclosures

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.navigation.disclosuresChanged
import com.obnerex.community.permissions.Permission
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/**
 * Keeps the requests in a queue and handles one at a time in the resumed activity, since Android
 * shows one permission dialog at a time. The disclosure is a full-screen view laid over an activity
 * that supports disclosures; elsewhere, or without a disclosure, the permission is asked directly.
 * The answer reaches the activity's onRequestPermissionsResult under [Permission.code], which
 * hands it to the permission; the permission then reports back through [onPermissionFinished].
 */
class ProminentDisclosureManagerImpl(application: Application) : ProminentDisclosureManager {

    /**
     * onResult is a var so that a repeated request for the same permission can chain its callback
     * onto this one.
     */
    private class Request(val permission: Permission, var onResult: (Boolean) -> Unit)

    private val queue = ArrayDeque<Request>()
    /**
     * At most one request is in progress. All of this state is touched only on the main thread.
     */
    private var current: Request? = null
    /**
     * The activity the current request was shown or asked in; held weakly so the activity can be
     * collected once gone.
     */
    private var holder: WeakReference<Activity>? = null
    /**
     * True once the Android dialog was requested for the current request, not while only its
     * disclosure shows.
     */
    private var asked = false
    /**
     * Only a resumed FragmentActivity; null while it is paused, so nothing is shown behind another
     * screen.
     */
    private var resumed: WeakReference<FragmentActivity>? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // Back from the Android dialog: its answer has been handed out by now, also when
                // the permission did not report it.
                current?.takeIf { asked && holder?.get() === activity }?.let {
                    // The result is read from the live grant state, not from the permission's own
                    // report.
                    finish(it, !it.permission.needsGrant(activity))
                }
                // A resumed activity that is not a FragmentActivity clears this, so requests wait
                // for the next one.
                resumed = (activity as? FragmentActivity)?.let { WeakReference(it) }
                next()
            }

            override fun onActivityPaused(activity: Activity) {
                // Only the activity held here clears it; a late pause of an older activity leaves
                // the newer one in place.
                if (resumed?.get() === activity) resumed = null
            }

            override fun onActivityDestroyed(activity: Activity) {
                // A request whose activity is destroyed ends as not granted, so the queue does not
                // stall on it.
                current?.takeIf { holder?.get() === activity }?.let { finish(it, false) }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    /**
     * May be called from any thread; the work runs on the main thread.
     */
    override fun showDisclosureFor(permission: Permission, onResult: (Boolean) -> Unit) = onMain {
        val waiting = queue.firstOrNull { it.permission === permission }
        val active = current?.takeIf { it.permission === permission }
        when {
            // The same permission is already waiting: callbacks are chained, so every caller gets
            // the one result.
            waiting != null -> waiting.onResult = waiting.onResult.and(onResult)
            // Asked again before the last answer came back: that request is over.
            active != null && asked -> {
                finish(active, false)
                queue.addLast(Request(permission, onResult))
            }
            // Its disclosure is still showing: the new caller joins that request.
            active != null -> active.onResult = active.onResult.and(onResult)
            else -> queue.addLast(Request(permission, onResult))
        }
        next()
    }

    /**
     * Called by a permission once its request ended: granted, denied or put off.
     */
    fun onPermissionFinished(permission: Permission, granted: Boolean) = onMain {
        // A report for a permission that is not current is ignored, as with a late or repeated
        // one.
        current?.takeIf { it.permission === permission }?.let { finish(it, granted) }
    }

    private fun finish(request: Request, granted: Boolean) {
        // Guards against ending a request twice, since the permission, the resume check and the
        // disclosure can all report.
        if (current !== request) return
        current = null
        holder = null
        asked = false
        // State is cleared before the callback, so a callback that asks again does not find this
        // request active.
        request.onResult(granted)
        next()
    }

    private fun next() {
        // A loop, since requests needing no grant end at once and never become current.
        while (current == null) {
            // Without a resumed activity, requests stay queued until one resumes.
            val activity = resumed?.get() ?: return
            val request = queue.removeFirstOrNull() ?: return
            val permission = request.permission
            // Checked now, not when queued, as an earlier request may have granted it since.
            if (!permission.needsGrant(activity)) {
                permission.onAllPermissionsGranted(false)
                request.onResult(true)
                continue
            }
            current = request
            holder = WeakReference(activity)
            // Disclosures are shown only over activities that support them, and only the first
            // info is used.
            val info = if (activity is DisclosuresSupportedActivity) {
                permission.buildDisclosureInfo(activity).firstOrNull()
            } else {
                null
            }
            if (info == null) ask(activity, request) else show(activity, request, info)
        }
    }

    private fun ask(activity: Activity, request: Request) {
        asked = true
        // The answer reaches the activity under code(), not this class.
        ActivityCompat.requestPermissions(activity, request.permission.name().toTypedArray(), request.permission.code())
    }

    private fun show(activity: FragmentActivity, request: Request, info: DisclosureInfo) {
        val view = ComposeView(activity)
        // Removes the overlay and restores the navigation chrome before either button's action
        // goes on.
        fun close() {
            (view.parent as? ViewGroup)?.removeView(view)
            disclosuresChanged(activity, false)
        }
        view.setContent {
            ProminentDisclosureScreen(
                info,
                onAskLater = {
                    close()
                    request.permission.skipPermission(activity)
                    finish(request, false)
                },
                onContinue = {
                    close()
                    ask(activity, request)
                },
            )
        }
        // Laid over the activity's content at full size.
        activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        disclosuresChanged(activity, true)
    }

    /**
     * The main screen hides its navigation chrome while a disclosure covers it.
     */
    private fun disclosuresChanged(activity: Activity, active: Boolean) {
        if (activity is CommunitiesWebviewActivity) {
            // Runs in the activity's coroutine scope.
            activity.launch { activity.nativeNavigationManager.tabNavigator2.disclosuresChanged(active, activity) }
        }
    }

    private fun onMain(block: () -> Unit) {
        // Runs inline on the main thread, which keeps call order; from other threads it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /**
     * Calls this, then other, with the same result, so callbacks run in the order they were added.
     */
    private fun ((Boolean) -> Unit).and(other: (Boolean) -> Unit): (Boolean) -> Unit = { this(it); other(it) }
}
