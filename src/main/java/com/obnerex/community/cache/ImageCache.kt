package com.obnerex.community.cache

import android.content.Context
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.model.User
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The images kept on the device for one user, in a folder of the app's cache named after the
 * user's file name suffix.
 */
class ImageCache(
    context: Context,
    private val markerScope: MarkerScope<GlobalMarker>,
    user: User,
) {
    /**
     * Users other than LoggedIn share one folder that has no suffix.
     */
    private val directory = File(
        context.cacheDir,
        "images" + ((user as? User.LoggedIn)?.communityLevelFilenameSuffix ?: "")
    )

    suspend fun deleteImageCache() {
        // Disk work runs on IO. A folder that never existed counts as deleted, so only a failed or
        // partial delete is marked.
        val deleted = withContext(Dispatchers.IO) { directory.deleteRecursively() }
        if (!deleted) {
            markerScope.mark(GlobalMarker.ImageCacheFailedToDeleteCache)
        }
    }
}
