package com.obnerex.community.permissions

import android.app.Activity

/**
 * A permission that starts its own request flow.
 */
interface RequestablePermission : Permission {
    /**
     * NoOpPermission implements this as doing nothing, so it can stand in wherever one is
     * expected.
     */
    fun requestPermission(activity: Activity)
}
