/*
 * The main WebView's chrome client. It reports load progress, turns alert/confirm/prompt into
 * JsDialogState for the Compose dialogs, file inputs into a FileChooserRequest, and fullscreen video
 * into the host's custom view callbacks. window.open gets a throwaway WebView whose first URL goes
 * through the same rules as any link: allowed URLs load in the main WebView, UrlRouter takes the rest.
 */
package com.example.webview

import android.app.Activity
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.example.ui.FileChooserRequest
import com.example.ui.JsDialogState

class BabyCareWebChromeClient(
    private val activity: Activity,
    private val getWebView: () -> WebView?,
    private val onProgress: (Int) -> Unit,
    private val onShowCustomView: (View, CustomViewCallback) -> Unit,
    private val onHideCustomView: () -> Unit,
    private val onShowFileChooser: (FileChooserRequest) -> Unit,
    private val onJsDialog: (JsDialogState) -> Unit
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        onProgress(newProgress)
    }

    // Returning true tells the WebView the app shows the dialog; the page waits for its result.
    override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
        onJsDialog(JsDialogState.Alert(message.orEmpty(), result))
        return true
    }

    override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
        onJsDialog(JsDialogState.Confirm(message.orEmpty(), result))
        return true
    }

    override fun onJsPrompt(
        view: WebView,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult
    ): Boolean {
        onJsDialog(JsDialogState.Prompt(message.orEmpty(), defaultValue.orEmpty(), result))
        return true
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        val acceptTypes = fileChooserParams.acceptTypes.orEmpty()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toTypedArray()
        // An input with no accept types takes anything, so the camera is offered for it too.
        val takesImages = acceptTypes.isEmpty() ||
            acceptTypes.any { it.startsWith("image/") || it == "*/*" }
        onShowFileChooser(
            FileChooserRequest(
                callback = filePathCallback,
                acceptTypes = acceptTypes,
                allowMultiple = fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE,
                supportsCameraCapture = takesImages
            )
        )
        return true
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        onShowCustomView.invoke(view, callback)
    }

    override fun onHideCustomView() {
        onHideCustomView.invoke()
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        val popup = WebView(activity)
        popup.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url?.toString()
                if (!UrlRouter.handleUrl(activity, url) && url != null) getWebView()?.loadUrl(url)
                return true
            }
        }
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = popup
        resultMsg.sendToTarget()
        return true
    }
}
