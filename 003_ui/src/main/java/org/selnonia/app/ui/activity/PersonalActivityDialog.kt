/*
 * Shows a form dialog that creates a personal activity when item is null and edits it otherwise,
 * with title, description, method and a required switch. Field values live in local Compose state
 * seeded from item. The confirm button is enabled only while the lengths validate. Saving runs in
 * a coroutine that closes the dialog on success and otherwise shows a user-facing message.
 */
package org.selnonia.app.ui.activity

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.selnonia.app.shared.activity.PersonalActivityItem
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.FormDialog
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

@Composable
internal fun PersonalActivityDialog(
    model: AppModel,
    item: PersonalActivityItem?,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // remember has no key, so these fields copy item only on first composition; passing a
    // different item later does not reset them.
    var title by remember { mutableStateOf(item?.title.orEmpty()) }
    var about by remember { mutableStateOf(item?.about.orEmpty()) }
    var how by remember { mutableStateOf(item?.how.orEmpty()) }
    var required by remember { mutableStateOf(item?.required ?: false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only the title is trimmed before counting, so "   " fails (length 0); 50 characters pass and
    // 51 fail. about and how count raw characters, and both may be empty.
    val valid = title.trim().length in 1..50 && about.length <= 300 && how.length <= 200
    val titleText = if (item == null) "활동 추가" else "활동 고치기"

    FormDialog(
        title = titleText,
        onDismiss = onDismiss,
        confirmLabel = "저장",
        confirmEnabled = valid,
        onConfirm = {
            saving = true
            scope.launch {
                // A null item yields a null id. The title is passed untrimmed, as typed.
                // Cancellation is rethrown by the first onFailure, before either outcome handler
                // runs.
                runCatching { model.activity.savePersonal(item?.id, title, about, how, required) }
                    .onFailure { it.rethrowIfCancelled() }
                    .onSuccess { onDismiss() }
                    .onFailure { error = it.userMessage() }
                // This runs after both success and handled failure, so confirming shows progress
                // only during the call.
                saving = false
            }
        },
        confirming = saving,
    ) {
        OutlinedTextField(
            title,
            { title = it },
            Modifier.fillMaxWidth(),
            label = { Text("제목") },
            singleLine = true,
        )
        OutlinedTextField(
            about,
            { about = it },
            Modifier.fillMaxWidth(),
            label = { Text("설명") },
            maxLines = 5,
            minLines = 2,
        )
        OutlinedTextField(
            how,
            { how = it },
            Modifier.fillMaxWidth(),
            label = { Text("방법") },
            maxLines = 4,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight takes the spare width, pushing the switch to the row's end.
            Text("필수 (활동율에 들어갑니다)", Modifier.weight(1f))
            Switch(required, onCheckedChange = { required = it })
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
