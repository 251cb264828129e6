package org.selnonia.app.ui.common

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Shows the report, confirmation and message dialogs held by [SafetyActions]. */
@Composable
fun SafetyHost(safety: SafetyActions) {
    // Report dialog; dismissal clears the pending request.
    safety.reporting?.let { request ->
        ReportDialog(request = request, onDismiss = { safety.reporting = null })
    }
    // Confirmation dialog: the action runs only after the confirm button is pressed.
    safety.confirming?.let { confirmation ->
        AlertDialog(
            onDismissRequest = { safety.confirming = null },
            title = { Text(confirmation.title) },
            text = confirmation.message?.let { { Text(it) } },
            confirmButton = {
                TextButton(
                    onClick = {
                        safety.confirming = null
                        confirmation.action()
                    },
                ) { Text(confirmation.button) }
            },
            dismissButton = {
                TextButton(onClick = { safety.confirming = null }) { Text("취소") }
            },
        )
    }
    // Message dialog; dismissal clears the message.
    safety.message?.let { text ->
        MessageDialog(text = text, onDismiss = { safety.message = null })
    }
}
