package com.obnerex.community.app

import android.app.Activity
import android.app.Application
import com.obnerex.community.activity.CommunitiesWebviewActivity

/** The main screen, which every "start the app" path opens. */
val MAIN_ACTIVITY_CLASS: Class<out Activity> = CommunitiesWebviewActivity::class.java

/**
 * The application named in the manifest: it starts the app's services when the process starts.
 */
class CommunitiesApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // This runs once per process start, before any activity, service or receiver is created in
        // it.
        CommunitiesAppPresenter(this).onCreate()
    }
}
