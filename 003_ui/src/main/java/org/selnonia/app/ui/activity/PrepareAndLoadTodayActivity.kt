/*
 * Prepares the activity source, then loads today's activity into the given states. If preparing
 * fails, it stores a user-facing message in error instead. Afterwards it sets preparing to false.
 */
package org.selnonia.app.ui.activity

import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.activity.ActivityRecord
import org.selnonia.app.shared.activity.ActivitySummary
import org.selnonia.app.shared.dashboard.SubscriptionInfo
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

internal suspend fun prepareAndLoadTodayActivity(
    model: AppModel,
    subscription: MutableState<SubscriptionInfo?>,
    records: MutableState<List<ActivityRecord>>,
    summary: MutableState<ActivitySummary?>,
    filter: MutableState<TodayFilter>,
    error: MutableState<String?>,
    loaded: MutableState<Boolean>,
    preparing: MutableState<Boolean>
) {
    // Only prepare() runs inside runCatching, so an exception thrown by loadTodayActivity in
    // onSuccess propagates out and skips the reset of preparing below.
    runCatching { model.activity.prepare() }.onSuccess { loadTodayActivity(model, subscription, records, summary, filter, error, loaded) }.onFailure { rethrowIfCancelled(it); error.value = userMessage(it) }
    preparing.value = false
}
