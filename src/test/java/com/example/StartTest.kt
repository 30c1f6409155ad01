/*
 * Checks that MainActivity reaches RESUMED with the splash overlay and WebView container both
 * present, that the splash is gone after about three seconds, and that the WebView has JavaScript
 * on, the AndroidBridge interface registered and the home URL loaded, then prints that state.
 */
package com.example

import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the app starts; also the README's start command, which prints what it loaded. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startsShowsSplashThenLoadsHomeInWebView() {
        // launch() has already run setup() and idled 50 ms, so the activity should be resumed
        // here.
        val activity = TestUi.launch().get()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertNotNull(TestUi.node("splash_overlay"))
        assertNotNull(TestUi.node("webview_container"))

        // Thread.sleep moves the real clock, while idle(1000) moves Robolectric's paused
        // main-looper clock and runs what fell due; both must have passed before the splash is
        // expected to be gone.
        Thread.sleep(2100)
        TestUi.idle(1000)
        assertNull(TestUi.node("splash_overlay"))

        val webView = TestUi.webView(activity)
        val shadow = TestUi.shadowWebView(activity)
        assertTrue(webView.settings.javaScriptEnabled)
        // The shadow records interfaces added with addJavascriptInterface, so a non-null result
        // means the bridge was registered under exactly this name.
        assertNotNull(shadow.getJavascriptInterface("AndroidBridge"))
        assertEquals("https://app-home.example/", shadow.lastLoadedUrl)
        println("MainActivity ${activity.lifecycle.currentState}; WebView loaded ${shadow.lastLoadedUrl}")
    }
}
