package com.obnerex.community.activity

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope

/**
 * Marks the main screen coming to the foreground and going to the background.
 */
class BackgroundForegroundObserver(
    private val markerScope: MarkerScope<GlobalMarker>,
) : DefaultLifecycleObserver {

    /**
     * Start and stop follow visibility, so a screen that is only partly covered still counts as
     * foregrounded.
     */
    override fun onStart(owner: LifecycleOwner) {
        markerScope.mark(GlobalMarker.MainForegrounded)
    }

    override fun onStop(owner: LifecycleOwner) {
        markerScope.mark(GlobalMarker.MainBackgrounded)
    }
}
