/*
 * Drives the WebViewClient and WebChromeClient that MainActivity installs by calling their
 * callbacks directly, advancing the main looper with TestUi.idle and then checking which Compose
 * nodes or texts appear. The tests cover the progress bar and script injection, offline and SSL
 * error screens, reloads after connectivity returns, and where links and window.open URLs go. The
 * last test calls UrlRouter on its own against the application context, without going through the
 * WebView.
 */
package com.example

import android.content.Intent
import android.net.ConnectivityManager
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.webview.JsBridge
import com.example.webview.UrlRouter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Jobs 2, 3 and 4: page loading, error screens, links; and the rules UrlRouter applies. */
@RunWith(RobolectricTestRunner::class)
class WebViewClientTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own freshly launched
     * activity; the fields after this one depend on it and must keep this order.
     */
    private val activity = TestUi.launch().get()
    private val webView = TestUi.webView(activity)
    private val shadow = TestUi.shadowWebView(activity)
    /**
     * This is the client the activity set on its WebView, so the callbacks below run the app's
     * real handling code.
     */
    private val client = shadow.webViewClient
    private val home = "https://app-home.example/"
    /**
     * A host-lookup failure is the kind of error the tests treat as a network error, the kind
     * later cleared when connectivity returns.
     */
    private val networkError = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun pageLoadShowsProgressThenInjectsTheBridgeScript() {
        client.onPageStarted(webView, home, null)
        // A progress value of 40 puts the simulated load part-way through, so the top progress bar
        // should be showing.
        webView.webChromeClient!!.onProgressChanged(webView, 40)
        TestUi.idle()
        assertNotNull(TestUi.node("top_progress_bar"))

        client.onPageFinished(webView, home)
        TestUi.idle()
        assertNull(TestUi.node("top_progress_bar"))
        // After the page finishes, the exact INJECTION_SCRIPT must be the last JavaScript the
        // WebView evaluated.
        assertEquals(JsBridge.INJECTION_SCRIPT, shadow.lastEvaluatedJavascript)
    }

    @Test
    fun mainFrameNetworkErrorShowsOfflineScreenAndRetryReloads() {
        // A failing subresource (mainFrame false) must not replace the page with the offline
        // screen.
        client.onReceivedError(webView, TestUi.request("$home/logo.png", mainFrame = false), networkError)
        TestUi.idle()
        assertNull(TestUi.node("offline_error_screen"))

        client.onReceivedError(webView, TestUi.request(home), networkError)
        TestUi.idle()
        assertTrue(TestUi.hasText(activity.getString(R.string.offline_title)))

        // The reload count is read first so the assertion stays relative to any reloads that
        // happened earlier.
        val reloads = shadow.reloadInvocations
        TestUi.click("retry_button")
        assertNull(TestUi.node("offline_error_screen"))
        assertEquals(reloads + 1, shadow.reloadInvocations)
    }

    @Test
    fun sslErrorCancelsTheLoadAndShowsTheSslScreen() {
        var cancelled = false
        val handler = object : SslErrorHandler() {
            // Only cancel() is overridden, so cancelled becomes true just when the app rejects the
            // load rather than proceeding.
            override fun cancel() { cancelled = true }
        }
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, home))
        TestUi.idle()
        assertTrue(cancelled)
        assertTrue(TestUi.hasText(activity.getString(R.string.ssl_error_title)))
        assertTrue(TestUi.hasText(activity.getString(R.string.ssl_error_message)))
    }

    @Test
    fun regainedConnectivityClearsANetworkErrorButNotAnHttpError() {
        // single() also asserts that the activity registered exactly one network callback.
        val callback = shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(1)
        client.onReceivedError(webView, TestUi.request(home), networkError)
        // Losing the network while offline must leave the offline screen in place.
        callback.onLost(network)
        TestUi.idle()
        assertNotNull(TestUi.node("offline_error_screen"))

        val reloads = shadow.reloadInvocations
        // Regaining the network after a network error is expected to hide the screen and trigger
        // exactly one reload.
        callback.onAvailable(network)
        TestUi.idle()
        assertNull(TestUi.node("offline_error_screen"))
        assertEquals(reloads + 1, shadow.reloadInvocations)

        // An HTTP 500 is not a network error, so the screen tagged offline_error_screen must
        // survive a lost-and-regained connection.
        val serverError = WebResourceResponse("text/html", "utf-8", 500, "Server Error", emptyMap(), null)
        client.onReceivedHttpError(webView, TestUi.request(home), serverError)
        callback.onLost(network)
        TestUi.idle()
        callback.onAvailable(network)
        TestUi.idle()
        assertNotNull(TestUi.node("offline_error_screen"))
    }

    @Test
    fun otherHostsOpenOutsideWhileAllowedUrlsAndNewWindowsStayInTheApp() {
        // false means the WebView loads this allowed URL itself; true on the next line means the
        // app took the URL and started an outside activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, TestUi.request("https://clinic-helper.example/visits")))
        assertTrue(client.shouldOverrideUrlLoading(webView, TestUi.request("https://other.example/x")))
        // nextStartedActivity removes and returns the intent the app started, here an ACTION_VIEW
        // carrying the unchanged URL.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://other.example/x", opened.dataString)

        // window.open: the new window's first URL loads in the main WebView when allowed.
        val transport = webView.WebViewTransport()
        // onCreateWindow receives the WebViewTransport in message.obj; after idling, the test
        // expects the app to have put a popup WebView into the transport.
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(webView.webChromeClient!!.onCreateWindow(webView, false, true, message))
        TestUi.idle()
        val popup: WebView = transport.webView!!
        // When the popup tries to load an allowed URL, the test expects that URL to load in the
        // main WebView instead.
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, TestUi.request("https://app-home.example/news"))
        assertEquals("https://app-home.example/news", shadow.lastLoadedUrl)
    }

    @Test
    fun urlRouterSendsEachKindOfLinkToItsHandler() {
        val app = RuntimeEnvironment.getApplication()
        // The helper asserts that the router handled the URL, then returns the data of the intent
        // it started, or null if it started nothing.
        fun openedBy(url: String): String? {
            assertTrue(UrlRouter.handleUrl(app, url))
            return shadowOf(app).nextStartedActivity?.dataString
        }
        // A null URL and a URL on the app's own host are both left unhandled, so the WebView keeps
        // them.
        assertFalse(UrlRouter.handleUrl(app, null))
        assertFalse(UrlRouter.handleUrl(app, "https://app-home.example/page"))
        // WhatsApp, tel, mailto and market links are each started as intents whose data is the URL
        // exactly as given.
        assertEquals("https://wa.me/15551234", openedBy("https://wa.me/15551234"))
        assertEquals("tel:+15551234", openedBy("tel:+15551234"))
        assertEquals("mailto:desk@clinic.example", openedBy("mailto:desk@clinic.example"))
        assertEquals("market://details?id=x", openedBy("market://details?id=x"))
        // No app takes the intent: link, so its browser_fallback_url opens instead.
        assertEquals(
            "https://fallback.example/scan",
            openedBy("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2Fscan;end")
        )
    }
}
