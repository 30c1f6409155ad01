/*
 * A page's file input waiting for files. callback must be answered exactly once, with the chosen
 * Uris or null. Camera-capable requests let the user pick the camera or the file picker.
 */
package com.example.ui

import android.net.Uri
import android.webkit.ValueCallback

class FileChooserRequest(
    val callback: ValueCallback<Array<Uri>>,
    val acceptTypes: Array<String>,
    val allowMultiple: Boolean,
    val supportsCameraCapture: Boolean,
)
