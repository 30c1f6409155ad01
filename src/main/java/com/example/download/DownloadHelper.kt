/*
 * Saves what the WebView downloads. http(s) URLs go to the system DownloadManager with the
 * WebView's cookies, user agent and referer, into the public Downloads folder; data: URLs (and the
 * data URLs the injected script reads from blob: URLs) are decoded here and written to Downloads,
 * through MediaStore from API 29. A receiver registered between register() and unregister() tells
 * the user when DownloadManager finishes.
 */
package com.example.download

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.example.R
import java.io.File

class DownloadHelper(
    private val activity: Activity,
    private val onDownloadStarted: () -> Unit,
) {
    private var registered = false

    private val completeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Toast.makeText(context, R.string.download_complete, Toast.LENGTH_SHORT).show()
        }
    }

    fun register() {
        if (registered) return
        // The broadcast comes from the system's download provider, another app.
        ContextCompat.registerReceiver(
            activity,
            completeReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )
        registered = true
    }

    fun unregister() {
        if (!registered) return
        activity.unregisterReceiver(completeReceiver)
        registered = false
    }

    fun enqueueHttpDownload(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        referer: String?,
    ) {
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        try {
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                // The page's session cookies, so a download behind a login works.
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                if (!userAgent.isNullOrBlank()) addRequestHeader("User-Agent", userAgent)
                if (!referer.isNullOrBlank()) addRequestHeader("Referer", referer)
                setTitle(fileName)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
        } catch (e: Exception) {
            Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(activity, R.string.download_started, Toast.LENGTH_SHORT).show()
        onDownloadStarted()
    }

    /**
     * url is a data URL ("data:application/pdf;base64,JVBER...") or bare base64. An explicit
     * mimeType wins over the header's; without fileName the file is named from the time and the
     * type's extension.
     */
    fun saveBase64Data(url: String, fileName: String?, mimeType: String?) {
        val isDataUrl = url.startsWith("data:", ignoreCase = true) && url.contains(",")
        val header = if (isDataUrl) url.substringBefore(",").removePrefix("data:") else ""
        val resolvedMime = mimeType?.takeIf { it.isNotBlank() }
            ?: header.substringBefore(";").takeIf { it.isNotBlank() }
            ?: "application/octet-stream"
        val name = fileName?.takeIf { it.isNotBlank() }
            ?: ("download_${System.currentTimeMillis()}." +
                (MimeTypeMap.getSingleton().getExtensionFromMimeType(resolvedMime) ?: "bin"))
        try {
            val bytes = Base64.decode(if (isDataUrl) url.substringAfter(",") else url, Base64.DEFAULT)
            writeToDownloads(name, resolvedMime, bytes)
        } catch (e: Exception) {
            Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(activity, R.string.download_saved, Toast.LENGTH_SHORT).show()
    }

    private fun writeToDownloads(name: String, mimeType: String, bytes: ByteArray) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, mimeType)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val resolver = activity.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: error("MediaStore refused $name")
            resolver.openOutputStream(uri)!!.use { it.write(bytes) }
        } else {
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            File(dir, name).writeBytes(bytes)
        }
    }
}
