/*
 * The app's fixed settings: the colour behind the system bars, and which URLs belong to the clinic
 * (they stay in the WebView and may use AndroidBridge) or to WhatsApp (they open the WhatsApp app).
 */
package com.example.config

import android.net.Uri
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.ColorUtils
import com.example.ui.theme.brandEmerald

object AppConfig {

    /** The app's own hosts: the home page's and the clinic helper's. */
    private val allowedHosts = setOf("app-home.example", "clinic-helper.example")

    private val whatsAppHosts = setOf("wa.me", "api.whatsapp.com", "chat.whatsapp.com")

    val statusBarColorInt: Int = brandEmerald.toArgb()

    /** True when the bar colour is light enough to need dark icons. */
    val isThemeColorLight: Boolean = ColorUtils.calculateLuminance(statusBarColorInt) > 0.5

    fun isAllowedUrl(url: String?): Boolean {
        val uri = url?.let { Uri.parse(it) } ?: return false
        return uri.scheme?.lowercase() in setOf("http", "https") && uri.host?.lowercase() in allowedHosts
    }

    fun isWhatsAppUrl(url: String?): Boolean {
        val uri = url?.let { Uri.parse(it) } ?: return false
        return when (uri.scheme?.lowercase()) {
            "whatsapp" -> true
            "http", "https" -> uri.host?.lowercase() in whatsAppHosts
            else -> false
        }
    }
}
