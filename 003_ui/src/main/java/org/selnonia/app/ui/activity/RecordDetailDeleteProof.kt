/*
 * Deletes one proof by id and, only if that succeeds, reloads the record detail so the screen
 * reflects the deletion.
 */
package org.selnonia.app.ui.activity

import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.activity.ActivityRecordDetail
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

internal suspend fun deleteProofAndReload(
    model: AppModel,
    id: Long,
    recordId: Long,
    detail: MutableState<ActivityRecordDetail?>,
    error: MutableState<String?>,
) {
    // A failed delete sets error and skips the reload; cancellation is rethrown first, so it never
    // becomes a message.
    runCatching { model.activity.deleteProof(id) }.onFailure { it.rethrowIfCancelled() }
        .onSuccess { loadRecordDetail(model, recordId, detail, error) }
        .onFailure { error.value = it.userMessage() }
}
