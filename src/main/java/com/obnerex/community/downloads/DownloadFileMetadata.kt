/*
 * Identifies the record to download, with an optional field type and URL.
 */
package com.obnerex.community.downloads

import com.obnerex.community.sfdcid.SfdcId

data class DownloadFileMetadata(
    val recordId: SfdcId,
    val fieldType: String? = null,
    val downloadUrl: String? = null,
)
