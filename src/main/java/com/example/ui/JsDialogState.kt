/*
 * A page's alert, confirm or prompt call waiting for its answer. JsDialogOverlay draws it and
 * settles result; MainActivity cancels result when Back closes the dialog.
 */
package com.example.ui

import android.webkit.JsPromptResult
import android.webkit.JsResult

sealed class JsDialogState {
    class Alert(val message: String, val result: JsResult) : JsDialogState()
    class Confirm(val message: String, val result: JsResult) : JsDialogState()
    class Prompt(val message: String, val defaultValue: String, val result: JsPromptResult) : JsDialogState()
}
