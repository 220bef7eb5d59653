package com.obnerex.community.push

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.MAIN_ACTIVITY_CLASS
import com.obnerex.community.drawer.DrawerManager
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.setPushNotificationType
import com.obnerex.community.model.User
import com.obnerex.community.msdk.sdk.CommunitiesPush
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.OkHttpRestService
import com.obnerex.community.service.UserManager
import com.salesforce.obnerex.facade.api.FacadeCompat
import kotlinx.coroutines.launch
import okhttp3.Request
import java.util.concurrent.atomic.AtomicInteger

/**
 * The push receiver the SDK is given. Marketing Cloud messages go to the Marketing Cloud manager.
 * A site message, for a signed-in user of an app whose configuration turns push on, refreshes the
 * notification bell; one with text is also shown in the notification drawer, with the thumbnail it
 * names, and opens its page (or the site) when tapped.
 */
class PushPresenter(
    private val application: Application,
    private val facade: FacadeCompat,
    private val lazyUserManager: Lazy<UserManager>,
    private val lazyRestService: Lazy<OkHttpRestService>,
    private val lazyDrawerManager: Lazy<DrawerManager>,
) : CommunitiesPush() {

    /**
     * Each shown notification takes the next id. A new one therefore never replaces an earlier one
     * in the drawer, and each PendingIntent gets its own request code.
     */
    private val notificationIds = AtomicInteger()

    override fun onPushMessageReceived(data: Map<String, String>) {
        val markerScope = GlobalServices.markerScope
        markerScope.mark(GlobalMarker.PushReceived)
        val marketingCloudManager = GlobalServices.marketingCloudManager
        // Marketing Cloud messages are marked as received, but they get no bell refresh and no
        // drawer entry here.
        if (marketingCloudManager.isMarketingCloudPush(data)) {
            marketingCloudManager.handleMessage(data)
            return
        }
        // Site messages stop here, before the parsed marker, when push is off in the configuration
        // or no user is signed in.
        if (!facade.salesforcePush.enabled || lazyUserManager.value.user !is User.LoggedIn) return
        val type = NotificationType.of(data)
        markerScope.mark(GlobalMarker.PushPayloadParsed) { setPushNotificationType(type) }
        // The bell is refreshed for every site message, silent or not, before any drawer
        // notification is built.
        GlobalServices.notificationStatusUpdater.notificationsChanged()
        if (type is NotificationType.Alert) {
            // Building the notification may fetch the thumbnail over the network, so it runs on
            // the IO pool.
            BackgroundScope.launch { show(type) }
        }
    }

    private suspend fun show(alert: NotificationType.Alert) {
        val id = notificationIds.incrementAndGet()
        // Without an action the main screen takes the page as a notification's deep link.
        val open = Intent(application, MAIN_ACTIVITY_CLASS).setData(alert.url?.let(Uri::parse))
        val notification = NotificationCompat.Builder(application, DrawerManager.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_push_notification)
            .setContentTitle(alert.title)
            .setContentText(alert.body)
            .setLargeIcon(alert.thumbnailUrl?.let { loadThumbnail(it) })
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(application, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
            .build()
        val notificationManager = NotificationManagerCompat.from(application)
        // With notifications turned off by the user, nothing is posted and the shown marker is not
        // set, though the thumbnail was still fetched.
        if (notificationManager.areNotificationsEnabled()) {
            lazyDrawerManager.value.install()
            notificationManager.notify(id, notification)
            GlobalServices.markerScope.mark(GlobalMarker.PushOsNotificationShown)
        }
    }

    /**
     * A path is taken under the session's community URL; the image loads on the user's session. A
     * thumbnail that fails to load is left out.
     */
    private suspend fun loadThumbnail(thumbnailUrl: String): Bitmap? = runCatching {
        val url = lazyUserManager.value.resolveUrl(thumbnailUrl)
        // This marker is set before the fetch, so it does not mean the image loaded.
        GlobalServices.markerScope.mark(GlobalMarker.PushThumbnailUrlNormalized)
        lazyRestService.value.call(Request.Builder().url(url).build()).use { response ->
            BitmapFactory.decodeStream(response.body?.byteStream())
        }
    }.getOrNull()?.also { GlobalServices.markerScope.mark(GlobalMarker.PushThumbnailImageLoaded) }
}
