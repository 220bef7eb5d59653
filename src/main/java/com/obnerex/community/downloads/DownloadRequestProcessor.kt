package com.obnerex.community.downloads

import com.obnerex.community.sfdcid.SfdcId

/**
 * Looks a record's file up on the site and says where and how it can be downloaded.
 */
interface DownloadRequestProcessor {
    /**
     * A null fieldType means the file object's usual data field.
     */
    suspend fun findFile(recordId: SfdcId, fieldType: String?): FindDownloadableResult
}
