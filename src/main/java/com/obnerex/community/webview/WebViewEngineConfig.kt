package com.obnerex.community.webview

/**
 * @param isMainWebView identifies the "main" webview.
 * @param shouldAddDownloadListener determines if a download listener is added to the webview.
 */
data class WebViewEngineConfig(
	val isMainWebView: Boolean = false,
	val shouldAddDownloadListener: Boolean = false,
)
