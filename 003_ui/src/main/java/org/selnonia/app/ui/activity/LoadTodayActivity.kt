/*
 * Fetches the subscription, today's records and the summary in parallel and writes them into state
 * owned by the caller. It then adjusts the filter and marks loading as finished.
 */
package org.selnonia.app.ui.activity

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.selnonia.app.shared.activity.ActivityRecord
import org.selnonia.app.shared.activity.ActivityStatus
import org.selnonia.app.shared.activity.ActivitySummary
import org.selnonia.app.shared.dashboard.SubscriptionInfo
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/**
 * 구독 상태, 오늘 기록, 요약을 동시에 불러와 넘겨받은 상태에 넣는다. A failed subscription or
 * records fetch sets error and keeps the earlier values; a failed summary only leaves it null.
 */
internal suspend fun loadTodayActivity(
    model: AppModel,
    subscription: MutableState<SubscriptionInfo?>,
    records: MutableState<List<ActivityRecord>>,
    summary: MutableState<ActivitySummary?>,
    filter: MutableState<TodayFilter>,
    error: MutableState<String?>,
    loaded: MutableState<Boolean>,
) {
    try {
        // coroutineScope waits for all three children. If any of them throws, the others are
        // cancelled and the exception reaches the catch below.
        coroutineScope {
            val sub = async { fetchSubscription(model) }
            val rec = async { fetchRecords(model) }
            val sum = async { loadTodaySummary(model) }
            subscription.value = sub.await(); records.value = rec.await(); summary.value = sum.await()
        }
        // 할 일 필터인데 남은 활동이 없으면 전체로 바꾼다.
        if (filter.value == TodayFilter.TODO && records.value.all { it.status in ActivityStatus.DONE }) {
            filter.value = TodayFilter.ALL
        }
        error.value = null
    } catch (e: Throwable) {
        // A cancellation is thrown on rather than shown as an error, so a screen that was left
        // shows no error. In that case the loaded assignment below is skipped as well.
        rethrowIfCancelled(e)
        error.value = userMessage(e)
    }
    // Set after success and after an ordinary failure alike, so the caller stops showing progress
    // in both cases.
    loaded.value = true
}
