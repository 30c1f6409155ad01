/*
 * Decides, for each URL the WebView is about to load, whether the WebView keeps it or an Android
 * app handles it. handleUrl checks cases in a fixed order, allowed URLs first, and hands the rest
 * to private helpers. These helpers build ACTION_VIEW or parsed intent: intents and catch launch
 * errors.
 */
package com.example.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.example.R
import com.example.config.AppConfig

/**
 * Centralizes all decisions about what should happen when the WebView tries to load a URL.
 *
 * Returns:
 *  - `true`  if the URL was intercepted and handled natively (load is cancelled).
 *  - `false` if the WebView should continue loading the URL itself.
 *
 * Rules (in priority order):
 *  1. Allowed URLs → WebView loads them.
 *  2. WhatsApp API / chat URLs → native WhatsApp intent.
 *  3. Custom intent:/ schemes → open natively or fall back to browser_fallback_url.
 *  4. tel: / mailto: / geo: / sms: → native dialer/composer.
 *  5. Truly external web URLs (other http/https hosts) → external browser.
 *  6. Anything else with a custom scheme → open natively if possible.
 */
object UrlRouter {

    /**
     * Returns false only for null, blank or allowed URLs. Every other path returns true, even when
     * no app could be launched.
     */
    fun handleUrl(context: Context, url: String?): Boolean {
        if (url.isNullOrBlank()) return false

        // Allowed URLs load inside the WebView.
        if (AppConfig.isAllowedUrl(url)) return false

        // If parsing throws, the load is cancelled and nothing else happens.
        val uri: Uri = try {
            Uri.parse(url)
        } catch (_: Throwable) {
            // Unparseable → do nothing rather than risk a crash.
            return true
        }

        // A URL with no scheme gets "" and falls through to the final catch-all launch.
        val scheme = uri.scheme?.lowercase() ?: ""

        // ---- WhatsApp ----
        if (AppConfig.isWhatsAppUrl(url)) {
            // The WhatsApp test comes before the http check, so WhatsApp web links are not treated
            // as generic browser links.
            openWhatsApp(context, uri, url)
            return true
        }

        // ---- Custom scheme: intent:// ----
        if (scheme == "intent") {
            openIntentScheme(context, url)
            return true
        }

        // ---- Native system intents ----
        if (scheme in setOf("tel", "mailto", "sms", "smsto", "geo")) {
            // Mail, phone, SMS and map links go to whichever app handles ACTION_VIEW for them.
            launchExternalUri(context, uri)
            return true
        }

        // ---- Generic external http/https ----
        if (scheme == "https" || scheme == "http") {
            // Not an allowed URL (we already returned above) → external browser.
            launchExternalUri(context, uri)
            // The http and https branch behaves the same as the catch-all but is kept separate for
            // clarity of routing.
            return true
        }

        // ---- Other custom schemes ----
        launchExternalUri(context, uri)
        return true
    }

    /**
     * Opens the link directly. Only ActivityNotFoundException triggers the fallbacks, and errors
     * inside them are swallowed by launchExternalUri.
     */
    private fun openWhatsApp(context: Context, uri: Uri, rawUrl: String) {
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // No app for the link: http(s) links go to the browser.
            if (rawUrl.startsWith("http", ignoreCase = true)) {
                Toast.makeText(context, R.string.whatsapp_not_found, Toast.LENGTH_SHORT).show()
                launchExternalUri(context, uri)
            } else {
                // Custom scheme — retry through the https API with the same query.
                val fallback = Uri.parse("https://api.whatsapp.com/send?" + (uri.query ?: ""))
                launchExternalUri(context, fallback)
            }
        }
    }

    private fun openIntentScheme(context: Context, rawUrl: String) {
        try {
            val intent = Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME)
            // Clearing the component and selector and adding BROWSABLE means the page cannot
            // target a specific component. Only activities that accept browsable implicit intents
            // can match.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pm = context.packageManager
            // Checking resolution first lets the code fall back to browser_fallback_url instead of
            // catching a launch failure.
            val resolved = pm.resolveActivity(intent, 0)
            if (resolved != null) {
                context.startActivity(intent)
            } else {
                val fallback = intent.getStringExtra("browser_fallback_url")
                if (!fallback.isNullOrBlank()) {
                    launchExternalUri(context, Uri.parse(fallback))
                }
            }
        } catch (_: Throwable) {
            // Malformed → ignore.
        }
    }

    /**
     * Every launch error is swallowed, so callers cannot tell whether anything opened.
     */
    private fun launchExternalUri(context: Context, uri: Uri) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (_: Throwable) {
            // No handler available — safely ignore so we never crash.
        }
    }
}
