/*
 * Covers the JsBridge's print and share calls and the activity lifecycle. Two shadows make this
 * possible: one gives the WebView a print adapter, and one records the name of every print job.
 * Printing must happen only while the page URL is on an allowed host. Sharing must write the
 * decoded file under the cache dir and offer it through a chooser. The lifecycle test checks that
 * the network callback is registered only while the activity is started, and that the WebView is
 * paused, resumed and destroyed along with the activity.
 */
package com.example

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import com.example.webview.JsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 9, 10 and 12: print and share through the page's bridge, and the activity's lifecycle. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintableWebViewShadow::class, RecordingPrintManagerShadow::class])
class PrintShareLifecycleTest {

    /**
     * Kept as well as the activity, so the lifecycle test can drive pause, stop, restart and
     * destroy.
     */
    private val controller = TestUi.launch()
    private val activity = controller.get()
    private val webView = TestUi.webView(activity)
    private val shadow = TestUi.shadowWebView(activity)
    private val bridge = shadow.getJavascriptInterface(JsBridge.BRIDGE_NAME) as JsBridge

    /**
     * Shared intents go out wrapped in a chooser. This asserts the wrapper and returns the inner
     * send intent.
     */
    private fun sharedIntent(): Intent {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun printPageFromATrustedPageOnly() {
        shadow.webViewClient.onPageStarted(webView, "https://elsewhere.example/", null)
        // elsewhere.example is not an allowed host, so no print job may start.
        bridge.printPage()
        TestUi.idle()
        assertTrue(RecordingPrintManagerShadow.jobNames.isEmpty())

        shadow.webViewClient.onPageStarted(webView, "https://app-home.example/", null)
        bridge.printPage()
        TestUi.idle()
        // Exactly one job, carrying the name the bridge gives it.
        assertEquals(listOf("Clinic Helper - Document"), RecordingPrintManagerShadow.jobNames)
    }

    @Test
    fun shareFileWritesItAndOffersItThroughTheFileProvider() {
        // The mimeType argument is null, so the type is taken from the data URL header. The
        // decoded bytes go to shared/visit.pdf in the cache dir.
        bridge.shareBase64File("data:application/pdf;base64,JVBERi0=", "visit.pdf", null, "Visit", "Your summary")
        TestUi.idle()

        assertEquals("%PDF-", File(activity.cacheDir, "shared/visit.pdf").readText())
        val send = sharedIntent()
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.example.fileprovider", "${uri.scheme}://${uri.authority}")
        // The read grant lets the receiving app open the content Uri.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("application/pdf", send.type)
        assertEquals("Visit", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Your summary", send.getStringExtra(Intent.EXTRA_TEXT))

        // The decode fails on the short payload, so the share shows share_failed and no chooser.
        bridge.shareBase64File("data:application/pdf;base64,JVBER", "bad.pdf", null, null, null)
        TestUi.idle()
        assertEquals(activity.getString(R.string.share_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareTextJoinsTextAndUrl() {
        bridge.shareText("Clinic", "Book a visit", "https://app-home.example/book")
        TestUi.idle()
        val send = sharedIntent()
        assertEquals("text/plain", send.type)
        // The subject "Clinic" stays out of EXTRA_TEXT. The text and the URL are joined by a
        // newline.
        assertEquals("Book a visit\nhttps://app-home.example/book", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun lifecyclePausesStopsResumesAndDestroysTheWebView() {
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // The launched activity is resumed, so NetworkMonitor has registered its one callback.
        assertEquals(1, connectivity.networkCallbacks.size)

        controller.pause()
        assertTrue(shadow.wasOnPauseCalled())
        controller.stop()
        // Stopping unregisters the callback, so no connectivity changes arrive while the activity
        // is in the background.
        assertTrue(connectivity.networkCallbacks.isEmpty())
        controller.restart().start().resume()
        assertTrue(shadow.wasOnResumeCalled())
        // Starting again registers the callback once more, and there is still only one.
        assertEquals(1, connectivity.networkCallbacks.size)

        controller.pause().stop().destroy()
        assertTrue(shadow.wasDestroyCalled())
    }
}

/** Robolectric's WebView makes no print adapter; this one gives an empty adapter to print. */
@Implements(WebView::class)
class PrintableWebViewShadow : ShadowWebView() {
    /**
     * The adapter's layout and write do nothing, so no pages are produced. That is enough for the
     * bridge to hand the adapter to PrintManager.print.
     */
    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        override fun onLayout(
            oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback?, extras: Bundle?
        ) = Unit
        override fun onWrite(
            pages: Array<out PageRange>?, destination: ParcelFileDescriptor?, cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback?
        ) = Unit
    }
}

/** Robolectric's PrintManager keeps no jobs; this one records the name of each job printed. */
@Implements(PrintManager::class)
class RecordingPrintManagerShadow {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobNames += printJobName
        return null
    }

    companion object {
        /**
         * Lives in the companion object, so the test reads it without reaching the shadow
         * instance.
         */
        val jobNames = mutableListOf<String>()
    }
}
