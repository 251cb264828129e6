/*
 * Shows a form dialog where the user writes why they missed one activity record, then submits it
 * through model.activity. Typing updates local text state, and the confirm button launches the
 * submit on a scope tied to this dialog's composition. Success closes the dialog; failure shows a
 * message under the field and keeps the typed text.
 */
package org.selnonia.app.ui.activity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch
import org.selnonia.app.shared.activity.ActivityRecord
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.FormDialog
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/** 불참 사유 대화상자 — 이 기록에 참여하지 못한 까닭을 적어 낸다. */
@Composable
internal fun ExcuseDialog(
    model: AppModel,
    record: ActivityRecord,
    onDismiss: () -> Unit,
) {
    // The scope belongs to this dialog's composition, so closing the dialog cancels a submit that
    // is still running.
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The button needs at least one non-blank character, but the text is sent exactly as typed,
    // surrounding spaces included. sending is passed as confirming for as long as the request
    // runs.
    FormDialog(
        title = "불참 사유",
        onDismiss = onDismiss,
        confirmLabel = "사유 내기",
        confirmEnabled = text.isNotBlank(),
        onConfirm = {
            sending = true
            scope.launch {
                // A failed submit keeps the text so the user can try again.
                runCatching { model.activity.submitExcuse(record.id, text) }
                    .onFailure { it.rethrowIfCancelled() }
                    .onSuccess { onDismiss() }
                    .onFailure { error = it.userMessage() }
                // Reached after success and after an ordinary failure, so the button can be
                // pressed again to retry.
                sending = false
            }
        },
        confirming = sending,
    ) {
        Text(record.activityTitle.orEmpty(), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            placeholder = { Text("참여하지 못한 까닭을 적어 주세요") },
            maxLines = 8,
            minLines = 3,
            modifier = Modifier.fillMaxWidth(),
        )
        // Holds the last failure message. Only a later failure replaces it, and closing the dialog
        // removes it.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
