/*
 * The main WebView's client. Every navigation goes through UrlRouter, so allowed URLs stay in the
 * WebView and the rest open in other apps. It keeps the JsBridge's page URL in step, injects the
 * bridge script when a page finishes, and reports main-frame network, HTTP and SSL errors to the
 * host, which draws the matching error screen.
 */
package com.example.webview

import android.app.Activity
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.example.ui.WebErrorType

class BabyCareWebViewClient(
    private val activity: Activity,
    private val jsBridge: JsBridge,
    private val onPageStarted: (String?) -> Unit,
    private val onPageFinished: (String?) -> Unit,
    private val onError: (WebErrorType) -> Unit
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        UrlRouter.handleUrl(activity, request.url?.toString())

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        jsBridge.updateCurrentUrl(url)
        onPageStarted(url)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        view.evaluateJavascript(JsBridge.INJECTION_SCRIPT, null)
        onPageFinished(url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only the page itself failing replaces it with the offline screen; a missing image does not.
        if (request.isForMainFrame) onError(WebErrorType.NETWORK_ERROR)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        if (request.isForMainFrame) onError(WebErrorType.HTTP_ERROR)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Never proceed past a bad certificate: the load is cancelled and the SSL screen shown.
        handler.cancel()
        onError(WebErrorType.SSL_ERROR)
    }
}
