package com.evnedor.readercomponent.nativebridge

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The default WebViewClient to instantiate NativeBridge with.
 * Allows loading blob urls and data urls into the WebView, as well as
 * preventing external links from loading, which is the default behavior.
 */
class ColibrioWebViewClient : WebViewClient() {
  override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
    return handleUri(request.url.toString())
  }

  /**
   * Older platform versions call this String overload, so it applies the same rule as the request
   * overload.
   */
  @Suppress("OverridingDeprecatedMember")
  override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
    return handleUri(url)  
  }

  private fun handleUri(url: String?): Boolean {
    // Returning true cancels the navigation, so blob: and data: URLs load inside the WebView while
    // every other non-null URL is blocked. A null URL returns false and is allowed to load.
    return url != null && !url.startsWith("blob:") && !url.startsWith("data:")
  }
}
