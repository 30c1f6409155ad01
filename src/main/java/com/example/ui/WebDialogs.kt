/*
 * Renders the in-app dialogs for a web page's alert, confirm and prompt requests, plus a
 * two-option picker for choosing between the camera and a gallery or file source. JsDialogOverlay
 * picks a dialog from the sealed-style JsDialogState it is given and answers that state's result
 * object. Every exit path first settles the result with confirm or cancel and only then calls
 * onDismissed. The picker dialog only forwards taps to its three callbacks. Showing or hiding
 * either dialog is left to the caller, which decides whether to keep composing it.
 */
package com.example.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.brandEmerald
import com.example.ui.theme.brandEmeraldLight

/**
 * Draws one dialog for the given request. Each button and each outside-tap or back dismissal calls
 * exactly one of result.confirm or result.cancel, then onDismissed. The result is always settled
 * before onDismissed runs, so the caller's cleanup only happens after the page has its answer. A
 * dialog that is never dismissed leaves the result unanswered.
 */
@Composable
fun JsDialogOverlay(
    dialogState: JsDialogState,
    onDismissed: () -> Unit
) {
    // The runtime type of dialogState picks the layout. Alert has a single OK button, Confirm adds
    // Cancel, and Prompt adds a text field whose contents are passed to confirm.
    when (dialogState) {
        is JsDialogState.Alert -> {
            // An alert has no cancel button, but dismissing it outside the button still calls
            // cancel rather than confirm.
            AlertDialog(
                onDismissRequest = { 
                    dialogState.result.cancel()
                    onDismissed()
                },
                title = { Text(stringResource(id = R.string.dialog_default_title)) },
                text = { Text(dialogState.message, style = MaterialTheme.typography.bodyMedium) },
                confirmButton = {
                    Button(
                        onClick = {
                            dialogState.result.confirm()
                            onDismissed()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = brandEmerald),
                        modifier = Modifier
                            .minimumInteractiveComponentSize()
                            .testTag("js_alert_ok_button")
                    ) {
                        Text(stringResource(id = R.string.dialog_ok))
                    }
                }
            )
        }
        is JsDialogState.Confirm -> {
            // Same shape as the alert apart from the title and an explicit Cancel button. Cancel
            // and an outside dismissal both end in result.cancel, so the page sees the same answer
            // either way.
            AlertDialog(
                onDismissRequest = { 
                    dialogState.result.cancel()
                    onDismissed()
                },
                title = { Text(stringResource(id = R.string.dialog_confirm_title)) },
                text = { Text(dialogState.message, style = MaterialTheme.typography.bodyMedium) },
                confirmButton = {
                    Button(
                        onClick = {
                            dialogState.result.confirm()
                            onDismissed()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = brandEmerald),
                        modifier = Modifier
                            .minimumInteractiveComponentSize()
                            .testTag("js_confirm_ok_button")
                    ) {
                        Text(stringResource(id = R.string.dialog_ok))
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            dialogState.result.cancel()
                            onDismissed()
                        },
                        modifier = Modifier
                            .minimumInteractiveComponentSize()
                            .testTag("js_confirm_cancel_button")
                    ) {
                        Text(stringResource(id = R.string.dialog_cancel))
                    }
                }
            )
        }
        is JsDialogState.Prompt -> {
            // The typed text is keyed on the dialogState instance. Recomposition keeps what the
            // user typed, while a new Prompt object starts again from its defaultValue. For
            // example, with defaultValue "abc", the user edits it to "abcd" and OK sends "abcd".
            // If a new Prompt arrives, the field shows that prompt's default instead.
            var inputText by remember(dialogState) { mutableStateOf(dialogState.defaultValue) }
            // Only the OK button reads inputText. Cancel, or any dismissal outside the buttons,
            // throws the typed text away and calls result.cancel with no value.
            AlertDialog(
                onDismissRequest = { 
                    dialogState.result.cancel()
                    onDismissed()
                },
                title = { Text(stringResource(id = R.string.dialog_prompt_title)) },
                text = {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(dialogState.message, style = MaterialTheme.typography.bodyMedium)
                        Spacer(modifier = Modifier.height(12.dp))
                        // singleLine keeps the field to one line, so the Enter key does not insert
                        // newline characters into the value sent by confirm.
                        OutlinedTextField(
                            value = inputText,
                            onValueChange = { inputText = it },
                            singleLine = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("js_prompt_input")
                        )
                    }
                },
                confirmButton = {
                    Button(
                        onClick = {
                            dialogState.result.confirm(inputText)
                            onDismissed()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = brandEmerald),
                        modifier = Modifier
                            .minimumInteractiveComponentSize()
                            .testTag("js_prompt_ok_button")
                    ) {
                        Text(stringResource(id = R.string.dialog_ok))
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            dialogState.result.cancel()
                            onDismissed()
                        },
                        modifier = Modifier
                            .minimumInteractiveComponentSize()
                            .testTag("js_prompt_cancel_button")
                    ) {
                        Text(stringResource(id = R.string.dialog_cancel))
                    }
                }
            )
        }
    }
}

/**
 * Offers two tappable tiles and a cancel button, each wired straight to a callback. Picking a tile
 * does not call onDismiss, so the caller must stop showing this dialog itself after handling
 * onPickCamera or onPickGalleryOrFile.
 */
@Composable
fun FileChooserOptionDialog(
    onPickCamera: () -> Unit,
    onPickGalleryOrFile: () -> Unit,
    onDismiss: () -> Unit
) {
    // confirmButton is an empty slot, so the only button row entry is the cancel action. Outside
    // taps and back presses also go to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("أدخل صورة أو ملف", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The whole rounded Surface is the tap target for onPickCamera.
                // minimumInteractiveComponentSize keeps it at least the Material minimum touch
                // size, and the test tag lets UI tests find it.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = brandEmeraldLight,
                    modifier = Modifier
                        .fillMaxWidth()
                        .minimumInteractiveComponentSize()
                        .clickable(onClick = onPickCamera)
                        .testTag("choose_camera_button")
                ) {
                    // Icon, a fixed gap and a two-line label sit side by side, centred vertically
                    // within the tile's padding.
                    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("📷", fontSize = 24.sp)
                        Spacer(modifier = Modifier.width(12.dp))
                        Column {
                            Text("الكاميرا الحرة", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                            Text("تصوير فوري مباشرة من الهاتف", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                }
                // The gap separates the two tiles so each one keeps its own distinct tap target.
                Spacer(modifier = Modifier.height(10.dp))
                // Mirrors the camera tile but calls onPickGalleryOrFile and uses a fixed colour
                // literal instead of the brand light colour.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFF3F6F4),
                    modifier = Modifier
                        .fillMaxWidth()
                        .minimumInteractiveComponentSize()
                        .clickable(onClick = onPickGalleryOrFile)
                        .testTag("choose_gallery_button")
                ) {
                    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("📁", fontSize = 24.sp)
                        Spacer(modifier = Modifier.width(12.dp))
                        Column {
                            Text("مستكشف الملفات والمعرض", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                            Text("اختيار صورة أو ملف جاهز من الجهاز", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .testTag("file_chooser_cancel_button")
            ) {
                // The label uses onSurfaceVariant rather than the brand colour, so cancelling
                // looks less prominent than the two choices.
                Text("إلغاء الأمر", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    )
}
