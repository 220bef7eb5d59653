/*
 * Tests whether the activity's unauthenticated start page can be reached and returns that test's
 * result.
 */
package com.obnerex.community.activity

import com.obnerex.community.faultcheck.testConnection
import com.obnerex.community.testurl.TestConnectionResult
import java.net.URI

fun CommunitiesWebviewActivity.checkBaseDocumentConnection(): TestConnectionResult {
  // The !! operator throws if there is no start page, and URI throws on malformed text.
  val baseDocUrl = URI(getUnauthenticatedStartPage()!!)
  return baseDocUrl.testConnection()
}
