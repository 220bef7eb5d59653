package com.obnerex.community.downloads

import android.app.Application
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.service.CallWithNetworkRequest
import com.obnerex.community.sfdcid.SfdcId
import com.obnerex.community.sites.Sites
import com.obnerex.community.uri.withoutSlashS
import okhttp3.Request
import org.json.JSONObject
import java.net.URI

/**
 * Reads a file record's name and type through the site's REST API, on the signed-in user's
 * session. Files (content documents and versions) and attachments are supported; any other record
 * is Unsupported. [fieldType] names the field holding the file's data, where it is not the usual one.
 */
class DownloadRequestProcessorImpl(
    @Suppress("UNUSED_PARAMETER") application: Application,
    private val okHttpRestService: CallWithNetworkRequest,
    private val sites: Sites,
    private val markerScope: MarkerScope<GlobalMarker>,
) : DownloadRequestProcessor {

    /**
     * prefix is compared with recordId.keyPrefix; fields is the field list requested in the
     * lookup.
     */
    private enum class FileObject(val prefix: String, val fields: String, val isAttachment: Boolean) {
        ContentDocument("069", "Title,FileExtension,LatestPublishedVersionId", false),
        ContentVersion("068", "Title,FileExtension", false),
        Attachment("00P", "Name,ContentType", true),
    }

    override suspend fun findFile(recordId: SfdcId, fieldType: String?): FindDownloadableResult {
        // An id whose key prefix matches none of these is Unsupported, and no request is made.
        val fileObject = FileObject.entries.firstOrNull { it.prefix == recordId.keyPrefix }
            ?: return FindDownloadableResult.Unsupported(recordId)
        // With no active site the result is Error, not Unsupported.
        val site = sites.active.value ?: return FindDownloadableResult.Error(Throwable("No active site"))
        // The API is served beside the site's "/s" pages, not under them
        val base = URI(site.url).let { it.withoutSlashS ?: it }.toString().trimEnd('/')
        val api = "$base/services/data/$API_VERSION/sobjects"
        return try {
            val record = getJson("$api/${fileObject.name}/$recordId?fields=${fileObject.fields}")
            markerScope.mark(GlobalMarker.NativeDownloadsFoundFileMetadata)
            if (fileObject.isAttachment) {
                // For an attachment, the content type is passed as fileExtension.
                FindDownloadableResult.Downloadable(
                    isAttachment = true,
                    url = URI("$api/Attachment/$recordId/${fieldType ?: "Body"}"),
                    fileExtension = record.getString("ContentType"),
                    title = record.getString("Name"),
                )
            } else {
                // A document is downloaded through its latest version.
                val versionId = record.optString("LatestPublishedVersionId").ifEmpty { recordId.value }
                FindDownloadableResult.Downloadable(
                    isAttachment = false,
                    url = URI("$api/ContentVersion/$versionId/${fieldType ?: "VersionData"}"),
                    fileExtension = record.getString("FileExtension"),
                    title = record.getString("Title"),
                )
            }
        } catch (exception: Exception) {
            // Any failure comes back as Error instead of being thrown: the request, the status
            // check, JSON parsing, or a missing Title or Name.
            FindDownloadableResult.Error(exception)
        }
    }

    /**
     * use closes the response whether or not reading succeeds.
     */
    private suspend fun getJson(url: String): JSONObject =
        okHttpRestService.call(Request.Builder().url(url).build()).use { response ->
            check(response.isSuccessful) { "File lookup failed with ${response.code}" }
            // A missing body fails JSON parsing, so it also ends in Error.
            JSONObject(response.body?.string().orEmpty())
        }

    private companion object {
        /**
         * The API version in every lookup and download URL this class builds.
         */
        const val API_VERSION = "v60.0"
    }
}
