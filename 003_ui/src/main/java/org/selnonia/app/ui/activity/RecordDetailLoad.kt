package org.selnonia.app.ui.activity

import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.activity.ActivityRecordDetail
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/**
 * Suspend entry point that must be called from a coroutine; it passes both state holders through
 * unchanged.
 */
internal suspend fun startRecordDetailLoad(
    model: AppModel,
    recordId: Long,
    detail: MutableState<ActivityRecordDetail?>,
    error: MutableState<String?>,
) {
    loadRecordDetail(model, recordId, detail, error)
}

/**
 * Reads the record detail into [detail]. A failure keeps the last detail and sets [error]; a success
 * clears it. Cancellation is rethrown, not shown.
 */
internal suspend fun loadRecordDetail(
    model: AppModel,
    recordId: Long,
    detail: MutableState<ActivityRecordDetail?>,
    error: MutableState<String?>,
) {
    runCatching { model.activity.detail(recordId) }
        .onFailure { it.rethrowIfCancelled() }
        .onSuccess { detail.value = it; error.value = null }
        .onFailure { error.value = it.userMessage() }
}
