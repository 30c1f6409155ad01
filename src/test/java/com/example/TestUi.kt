/*
 * Shared by the tests: launches MainActivity under Robolectric, finds its WebView, and reads and
 * clicks Compose nodes in every window (the JS and file dialogs are windows of their own).
 */
package com.example

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

object TestUi {

    /**
     * setup() drives the activity through create, start, resume and visible; the trailing idle()
     * then runs main-looper work posted during those steps.
     */
    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    fun idle(millis: Long = 50) {
        // The main looper is paused under Robolectric, so posted tasks and recompositions run only
        // when a test advances its clock like this, 50 ms by default.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /**
     * Searches the decor view depth-first and returns the first WebView found; first() throws
     * NoSuchElementException when there is none.
     */
    fun webView(activity: MainActivity): WebView = views(activity.window.decorView).filterIsInstance<WebView>().first()

    fun shadowWebView(activity: MainActivity): ShadowWebView = shadowOf(webView(activity))

    fun back(activity: MainActivity) {
        // Going through the dispatcher runs whichever back callbacks the activity registered, in
        // the same way a real back press would.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /**
     * Builds a minimal GET request with a user gesture and no headers; mainFrame defaults to true,
     * and passing false lets a test simulate a subresource such as an image.
     */
    fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /**
     * Returns null when no node in any window carries the tag, so tests can assert that a screen
     * has gone away.
     */
    fun node(tag: String): SemanticsNode? =
        nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /**
     * Matches only when a Text entry is exactly equal to the given string; substrings do not
     * count.
     */
    fun hasText(text: String): Boolean =
        nodes().any { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    fun click(tag: String) {
        // Throws if the tag is missing or the node has no click action, which fails the test at
        // this point; the idle() afterwards lets the click's effects recompose.
        node(tag)!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun nodes(): List<SemanticsNode> {
        @Suppress("UNCHECKED_CAST")
        val windows = WindowManagerGlobal::class.java.getDeclaredField("mViews")
            .apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>
        // Each Compose root implements ViewRootForTest; the unmerged tree is walked so that tags
        // on children merged into a parent, such as a button's contents, can still be found.
        return windows.flatMap { views(it) }.filterIsInstance<ViewRootForTest>()
            .flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * Pre-order walk: a node comes before its descendants.
     */
    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { tree(it) }

    /**
     * Pre-order walk over the view hierarchy; a view that is not a ViewGroup contributes only
     * itself.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
