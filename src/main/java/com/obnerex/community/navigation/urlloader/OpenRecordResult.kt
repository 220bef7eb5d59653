/*
 * Results of opening a record page: not opened, still opening, sign-in required, or opened with
 * its pageRef and start page.
 */
package com.obnerex.community.navigation.urlloader

import java.net.URI

sealed class OpenRecordResult {
    sealed class RecordNotOpened : OpenRecordResult() {
        object NotOpened : RecordNotOpened()
        object Opening : RecordNotOpened()
    }

    object AuthRequired : OpenRecordResult()

    data class OpenedRecord(val pageRef: String, val startPage: URI) : OpenRecordResult()
}
