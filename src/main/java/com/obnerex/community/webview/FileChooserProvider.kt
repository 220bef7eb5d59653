package com.obnerex.community.webview

import com.obnerex.community.managers.CommunityFileChooserManager

/**
 * A WebView's chrome client, seen from the activity that hands back the file picker's result.
 */
interface FileChooserProvider {
    val fileChooserManager: CommunityFileChooserManager
}
