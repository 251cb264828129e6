package org.selnonia.app.ui.activity

import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.activity.ActivityRecordDetail
import org.selnonia.app.ui.AppModel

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
