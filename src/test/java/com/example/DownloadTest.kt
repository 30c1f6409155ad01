/*
 * Starts downloads through the WebView's DownloadListener and the JsBridge, then reads the result
 * from Robolectric's DownloadManager, content resolver and latest toast. Each test inserts at most
 * once, and its bytes are caught in saved. http(s) URLs must reach DownloadManager with their
 * headers. data: URLs are decoded into MediaStore Downloads. A blob: URL is handed to the page
 * script, and the bridge saves the answer only while the page URL is on an allowed host.
 */
package com.example

import android.app.DownloadManager
import android.content.ContentUris
import android.provider.MediaStore
import android.util.Pair
import android.webkit.CookieManager
import com.example.webview.JsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

/** Job 8: downloads from the WebView's listener and from the page's blobs through the bridge. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    private val activity = TestUi.launch().get()
    private val webView = TestUi.webView(activity)
    private val shadow = TestUi.shadowWebView(activity)
    private val listener = shadow.downloadListener
    /**
     * Records each MediaStore insert with its ContentValues, which the tests read back.
     */
    private val resolver = shadowOf(activity.contentResolver)
    /**
     * Receives whatever DownloadHelper writes to the first inserted Uri.
     */
    private val saved = ByteArrayOutputStream()

    init {
        // The shadow resolver numbers inserts from the next id plus one.
        resolver.setNextDatabaseIdForInserts(0)
        // With the next id set to 0, this is the Uri of the test's first insert.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved)
    }

    @Test
    fun httpDownloadIsEnqueuedWithCookieUserAgentAndReferer() {
        val url = "https://app-home.example/files/report"
        CookieManager.getInstance().setCookie(url, "session=abc")
        // The arguments are url, user agent, Content-Disposition, MIME type and length.
        // guessFileName takes "report.pdf" from the disposition, and that name becomes the request
        // title.
        listener.onDownloadStart(url, "ClinicAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        TestUi.idle()

        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("report.pdf", request.title)
        assertTrue(request.requestHeaders.contains(Pair("Cookie", "session=abc")))
        assertTrue(request.requestHeaders.contains(Pair("User-Agent", "ClinicAgent")))
        // The Referer is the page's address, not the file URL.
        assertTrue(request.requestHeaders.contains(Pair("Referer", "https://app-home.example/")))
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dataUrlIsDecodedIntoDownloads() {
        // There is no mimeType argument, so "text/plain" comes from the header. There is no file
        // name either, so the name is download_<millis> plus MimeTypeMap's extension for
        // text/plain, which the test expects to be ".txt".
        listener.onDownloadStart("data:text/plain;base64,aGVsbG8=", "ClinicAgent", null, null, 5)
        TestUi.idle()

        assertEquals("hello", saved.toString())
        val values = resolver.insertStatements.single().contentValues
        assertEquals("text/plain", values.getAsString(MediaStore.Downloads.MIME_TYPE))
        assertTrue(values.getAsString(MediaStore.Downloads.DISPLAY_NAME).endsWith(".txt"))
        assertEquals(activity.getString(R.string.download_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blobDataIsSavedFromATrustedPageOnly() {
        // blob: URLs cannot be fetched from outside the page, so the listener asks the injected
        // script to read the blob.
        listener.onDownloadStart("blob:https://app-home.example/42", "ClinicAgent", null, "application/pdf", 4)
        assertTrue(shadow.lastEvaluatedJavascript.contains("__androidDownloadBlob('blob:https://app-home.example/42'"))

        // The injected script answers with the blob read as a data URL.
        val bridge = shadow.getJavascriptInterface(JsBridge.BRIDGE_NAME) as JsBridge
        val client = shadow.webViewClient
        // onPageStarted moves the bridge's current URL to elsewhere.example. That host is not in
        // AppConfig's allowed hosts, so the save that follows must write nothing.
        client.onPageStarted(webView, "https://elsewhere.example/", null)
        bridge.saveBase64File("data:application/pdf;base64,JVBERi0=", "visit.pdf", "application/pdf")
        TestUi.idle()
        assertTrue(resolver.insertStatements.isEmpty())

        // app-home.example is an allowed host, so the same call now writes the file.
        client.onPageStarted(webView, "https://app-home.example/", null)
        bridge.saveBase64File("data:application/pdf;base64,JVBERi0=", "visit.pdf", "application/pdf")
        TestUi.idle()
        assertEquals("visit.pdf", resolver.insertStatements.single().contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("%PDF-", saved.toString())
    }

    @Test
    fun badBase64ShowsTheFailureAndWritesNothing() {
        // Base64.decode throws on the five-character payload before writeToDownloads runs. The
        // catch shows download_failed and no insert is made.
        listener.onDownloadStart("data:application/pdf;base64,JVBER", "ClinicAgent", null, null, 3)
        TestUi.idle()
        assertTrue(resolver.insertStatements.isEmpty())
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }
}
