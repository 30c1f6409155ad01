/*
 * Calls the launched activity's chrome client directly with hand-made JsResult, ValueCallback and
 * FileChooserParams objects, then checks the Compose tree by test tag and checks how each pending
 * result was answered. The callbacks record their answers in local vars, so a test can tell
 * whether its callback fired and what it got. Back is pressed through TestUi in several tests,
 * because it must close whatever is open (dialog, picker, fullscreen video) before it moves
 * through history or leaves the app.
 */
package com.example

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 5, 6, 7 and 11: JS dialogs, file upload, fullscreen video and Back. */
@RunWith(RobolectricTestRunner::class)
class ChromeClientTest {

    /**
     * JUnit builds a new instance for every test, so each test gets a freshly launched activity
     * and WebView.
     */
    private val activity = TestUi.launch().get()
    private val webView = TestUi.webView(activity)
    /**
     * The client the activity installed on its WebView, so each call reaches the same Compose
     * state that MainActivity draws.
     */
    private val chrome = webView.webChromeClient!!
    private val home = "https://app-home.example/"

    /**
     * Only the mode and the accept types vary. Capture is off, so any camera option can only come
     * from the accept types.
     */
    private fun chooser(vararg acceptTypes: String, multiple: Boolean = false) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*acceptTypes)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun alertShowsTheDialogAndOkConfirms() {
        var confirmed: Boolean? = null
        // True means the app shows the dialog itself. The receiver copies the JsResult's result,
        // so confirmed becomes true only if the OK button confirms.
        assertTrue(chrome.onJsAlert(webView, home, "Appointment saved", JsResult { confirmed = it.result }))
        TestUi.idle()
        assertTrue(TestUi.hasText("Appointment saved"))

        TestUi.click("js_alert_ok_button")
        assertEquals(true, confirmed)
        // The overlay is gone once the result is settled, so the page cannot be answered twice.
        assertNull(TestUi.node("js_alert_ok_button"))
    }

    @Test
    fun promptSendsTheTypedTextAndBackCancelsADialog() {
        var typed: String? = null
        chrome.onJsPrompt(webView, home, "Child's name?", "", JsPromptResult { typed = (it as JsPromptResult).stringResult })
        TestUi.idle()
        // Types "Mia" into the field through its SetText semantics action, as a user's typing
        // would. The idle call lets the new text recompose before OK reads it.
        TestUi.node("js_prompt_input")!!.config[SemanticsActions.SetText].action!!(AnnotatedString("Mia"))
        TestUi.idle()
        TestUi.click("js_prompt_ok_button")
        assertEquals("Mia", typed)

        // Robolectric's JsResult records a cancel instead of answering the receiver.
        val confirm = JsResult { }
        chrome.onJsConfirm(webView, home, "Cancel visit?", confirm)
        TestUi.idle()
        assertNotNull(TestUi.node("js_confirm_ok_button"))
        // With a dialog open, Back closes it instead of going back in the WebView's history.
        TestUi.back(activity)
        assertTrue(shadowOf(confirm).wasCancelled())
        assertNull(TestUi.node("js_confirm_ok_button"))
    }

    @Test
    fun imageChooserOffersTheCameraAndPickedFilesReachThePage() {
        var received: Array<Uri>? = null
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback { received = it }, chooser("image/*", " ", multiple = true)))
        TestUi.idle()
        assertNotNull(TestUi.node("choose_camera_button"))

        TestUi.click("choose_gallery_button")
        // The gallery choice starts an activity for result whose EXTRA_INTENT carries the real
        // picker. That picker's type comes from the single accept type that remains.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        val picker = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        val first = Uri.parse("content://media/1")
        val second = Uri.parse("content://media/2")
        // A multi-select result arrives as ClipData items. Both Uris must reach the page in the
        // order they were picked.
        val result = Intent().apply { clipData = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) } }
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result)
        TestUi.idle()
        assertArrayEquals(arrayOf(first, second), received)
    }

    @Test
    fun documentChooserOpensThePickerAtOnceAndBackCancelsIt() {
        var answered = false
        // It starts non-null so that the later assertNull proves the callback was answered with
        // null.
        var received: Array<Uri>? = emptyArray()
        // "application/pdf" is not an image type, so there is no camera choice and the picker
        // starts at once.
        chrome.onShowFileChooser(webView, ValueCallback { answered = true; received = it }, chooser("application/pdf"))
        TestUi.idle()
        assertNull(TestUi.node("choose_camera_button"))
        assertNotNull(shadowOf(activity).nextStartedActivityForResult)

        // Leaving the picker with Back must still answer the page's input, with null.
        TestUi.back(activity)
        assertTrue(answered)
        assertNull(received)
    }

    @Test
    fun fullscreenVideoShowsAndBackLeavesIt() {
        var hidden = false
        // hidden turns true only when the app calls the callback's onCustomViewHidden.
        chrome.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback { hidden = true })
        TestUi.idle()
        assertNotNull(TestUi.node("fullscreen_video_container"))

        TestUi.back(activity)
        assertNull(TestUi.node("fullscreen_video_container"))
        assertTrue(hidden)
    }

    @Test
    fun backGoesBackInHistoryThenAsksBeforeLeaving() {
        val shadow = TestUi.shadowWebView(activity)
        shadow.setCanGoBack(true)
        // While the WebView has history, Back goes back one page and the activity stays open.
        TestUi.back(activity)
        assertEquals(1, shadow.goBackInvocations)

        shadow.setCanGoBack(false)
        TestUi.idle(3000)
        // With no history, the first Back only shows the toast. A second Back finishes the
        // activity.
        TestUi.back(activity)
        assertEquals(activity.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        TestUi.back(activity)
        assertTrue(activity.isFinishing)
    }
}
