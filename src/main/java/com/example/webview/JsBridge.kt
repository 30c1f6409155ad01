/*
 * Lets pages loaded in the WebView print, save base64 files, and share files or text through the
 * Android share sheet. Each public method is called from JavaScript; it checks the last URL passed
 * to updateCurrentUrl against AppConfig, then posts its work to the main thread. INJECTION_SCRIPT
 * routes window.print, blob downloads and navigator.share into these methods, so the host must
 * register the bridge under BRIDGE_NAME before the script runs. The host must also keep
 * currentPageUrl in step with navigation.
 */
package com.example.webview

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.example.R
import com.example.config.AppConfig
import com.example.download.DownloadHelper

import java.io.File
import java.io.FileOutputStream

/**
 * Bridge exposed to the WebView as `AndroidBridge`.
 *
 * Security model:
 *  - Every method verifies the *current* main-frame URL is trusted before acting.
 *  - `printPage()` triggers the native PrintManager dialog.
 *  - `saveBase64File()` hands base64 payloads to DownloadHelper.
 *  - `shareBase64File()` / `shareText()` forward web-shared content to the Android
 *    system share sheet (PDF/image/text).
 */
class JsBridge(
    private val context: Context,
    private val webViewProvider: () -> WebView?,
    private val downloadHelper: DownloadHelper,
) {
    /**
     * The JavaScript interface methods run on a WebView background thread, so UI work, intents and
     * WebView access are posted through this handler to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Written by the host and read from the JavaScript thread, hence volatile. isTrustedOrigin
     * checks this initial value until updateCurrentUrl is first called.
     */
    @Volatile private var currentPageUrl: String? = "https://clinic-helper.example/"

    /**
     * A null url is stored as is, and the next trust check decides what null means.
     */
    fun updateCurrentUrl(url: String?) {
        currentPageUrl = url
    }

    /** Checks the current page URL against the allow list on every call. */
    private fun isTrustedOrigin(): Boolean = AppConfig.isAllowedUrl(currentPageUrl)

    /**
     * Receives a base64 data URL (e.g. "data:image/png;base64,iVBORw0...")
     * and hands it to DownloadHelper with the given name and MIME type.
     */
    @JavascriptInterface
    fun saveBase64File(base64Data: String, fileName: String?, mimeType: String?) {
        // The check runs on the calling thread, before anything is posted, so an untrusted page
        // gets no work queued at all.
        if (!isTrustedOrigin()) return

        // Decoding and writing are left entirely to DownloadHelper, so its handling of the name,
        // the MIME type and bad base64 applies here.
        mainHandler.post {
            downloadHelper.saveBase64Data(base64Data, fileName, mimeType)
        }
    }

    /** Triggers the Android native PrintManager dialog. */
    @JavascriptInterface
    fun printPage() {
        if (!isTrustedOrigin()) return

        mainHandler.post {
            // If the provider has no WebView by the time the post runs, the request is dropped
            // without feedback.
            val webView = webViewProvider() ?: return@post
            val printManager =
                context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
            // A missing print service is reported to the user instead of failing silently.
            if (printManager == null) {
                Toast.makeText(context, R.string.print_not_supported, Toast.LENGTH_SHORT).show()
                return@post
            }
            // The same name labels the print job and the document the adapter produces.
            val jobName = "Clinic Helper - Document"
            val printAdapter = webView.createPrintDocumentAdapter(jobName)
            // A default attributes builder leaves paper size and similar choices to the print
            // dialog.
            printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())
        }
    }

    /**
     * Receives a base64 data URL of a file (PDF, PNG, JPG, etc.) from a web share handler
     * and forwards it to the Android system share sheet.
     */
    @JavascriptInterface
    fun shareBase64File(base64Data: String, fileName: String?, mimeType: String?, title: String?, text: String?) {
        if (!isTrustedOrigin()) return

        mainHandler.post {
            try {
                // Strips a data URL header, for example "data:image/png;base64,AAAA" becomes
                // "AAAA". A string without "data:" or without a comma is decoded whole.
                val pureBase64 = base64Data
                    .takeIf { it.startsWith("data:", ignoreCase = true) && it.contains(",") }
                    ?.substringAfter(",")
                    ?: base64Data

                // An explicit mimeType wins. Otherwise it is read from the data URL header, for
                // example "data:application/pdf;base64,..." gives "application/pdf". Raw base64
                // with no type falls back to "image/png".
                val resolvedMimeType = when {
                    !mimeType.isNullOrBlank() -> mimeType
                    base64Data.startsWith("data:", ignoreCase = true) ->
                        base64Data.removePrefix("data:").substringBefore(";")
                    else -> "image/png"
                }

                // Invalid base64 throws, and the catch below turns that into the share_failed
                // toast.
                val bytes = Base64.decode(pureBase64, Base64.DEFAULT)
                // Maps the MIME type to an extension, for example "application/pdf" gives "pdf",
                // or "png" if the type is unknown. The extension is used only when the caller gave
                // no file name.
                val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolvedMimeType) ?: "png"
                // Replaces each of \ / : * ? " < > | with an underscore, so "a/b.pdf" becomes
                // "a_b.pdf" and the file stays inside sharedDir. A repeated name overwrites the
                // earlier file.
                val safeFileName = (fileName?.takeIf { it.isNotBlank() }
                    ?: "prescription_${System.currentTimeMillis()}.$extension")
                    .replace(Regex("[\\\\/:*?\"<>|]"), "_")

                // mkdirs is a no-op when the directory already exists. The file is written here so
                // FileProvider can expose it.
                val sharedDir = File(context.cacheDir, "shared").apply { mkdirs() }
                val outFile = File(sharedDir, safeFileName)
                FileOutputStream(outFile).use {
                    it.write(bytes)
                    it.flush()
                }

                // getUriForFile throws if the provider's configured paths do not cover this
                // directory, which also ends in the catch.
                val fileUri = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    outFile,
                )

                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = resolvedMimeType
                    putExtra(Intent.EXTRA_STREAM, fileUri)
                    if (!title.isNullOrBlank()) putExtra(Intent.EXTRA_SUBJECT, title)
                    if (!text.isNullOrBlank()) putExtra(Intent.EXTRA_TEXT, text)
                    // Without this grant the receiving app could not read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                // NEW_TASK is needed because context may not be an Activity.
                val chooser = Intent.createChooser(shareIntent, title ?: "Clinic Helper").apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(chooser)
            } catch (t: Throwable) {
                // Any failure from decoding, writing, URI creation or a missing share target ends
                // here.
                Toast.makeText(context, R.string.share_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Shares plain text (and optional URL) via the Android system share sheet. */
    @JavascriptInterface
    fun shareText(title: String?, text: String?, url: String?) {
        if (!isTrustedOrigin()) return

        mainHandler.post {
            val composed = listOfNotNull(
                text?.takeIf { it.isNotBlank() },
                url?.takeIf { it.isNotBlank() },
            ).joinToString("\n")

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                if (!title.isNullOrBlank()) putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_TEXT, composed)
            }

            // Failures here are swallowed with no toast.
            try {
                val chooser = Intent.createChooser(shareIntent, title ?: "Clinic Helper").apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(chooser)
            } catch (_: Throwable) { /* No share target available; ignore */ }
        }
    }

    /**
     * BRIDGE_NAME must match the window.AndroidBridge object the script looks for. A window flag
     * makes the script safe to inject more than once. navigator.share shares only the first file
     * and resolves once the data is handed to the bridge, whatever happens natively. Without files
     * it tries the original share and falls back to shareText if that rejects.
     */
    companion object {
        const val BRIDGE_NAME = "AndroidBridge"

        /** Script that wires window.print, blob downloads and navigator.share to the bridge. */
        val INJECTION_SCRIPT = """
            (function() {
              if (!window.AndroidBridge) return;

              if (!window.__babyCareBridgeInstalled) {
                window.__babyCareBridgeInstalled = true;

                // ১) window.print() ওভাররাইড করে নেটিভ PrintManager চালু করা
                window.print = function() {
                  window.AndroidBridge.printPage();
                };

                // ২) blob: URL ডাউনলোডের জন্য হেল্পার
                window.__androidDownloadBlob = function(blobUrl, fileName, mimeType) {
                  fetch(blobUrl)
                    .then(function(res) { return res.blob(); })
                    .then(function(blob) {
                      var reader = new FileReader();
                      reader.onloadend = function() {
                        var resolvedMime = mimeType || blob.type || 'application/octet-stream';
                        window.AndroidBridge.saveBase64File(reader.result, fileName || '', resolvedMime);
                      };
                      reader.readAsDataURL(blob);
                    })
                    .catch(function(err) {
                      console.error('Blob download failed:', err);
                    });
                };

                // ৩) navigator.share (বিশেষ করে ছবি/PDF ফাইল শেয়ার) এর জন্য নেটিভ ব্রিজ
                var originalShare = navigator.share ? navigator.share.bind(navigator) : null;
                navigator.share = function(data) {
                  if (!data) return Promise.reject(new TypeError('Share data missing'));
                  if (data.files && data.files.length > 0) {
                    return new Promise(function(resolve, reject) {
                      try {
                        var file = data.files[0];
                        var reader = new FileReader();
                        reader.onloadend = function() {
                          window.AndroidBridge.shareBase64File(
                            reader.result,
                            file.name || 'share_file',
                            file.type || 'image/png',
                            data.title || '',
                            data.text || ''
                          );
                          resolve();
                        };
                        reader.onerror = function(e) { reject(e); };
                        reader.readAsDataURL(file);
                      } catch (e) {
                        reject(e);
                      }
                    });
                  }
                  if (originalShare) {
                    return originalShare(data).catch(function() {
                      window.AndroidBridge.shareText(data.title || '', data.text || '', data.url || '');
                    });
                  }
                  window.AndroidBridge.shareText(data.title || '', data.text || '', data.url || '');
                  return Promise.resolve();
                };
              }
            })();
        """.trimIndent()
    }
}
