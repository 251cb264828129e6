/*
 * Forwards to loadTodayActivity, passing the model and all six state holders through unchanged and
 * in the same order, so it fills them exactly as a direct call would.
 */
package org.selnonia.app.ui.activity

import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.activity.ActivityRecord
import org.selnonia.app.shared.activity.ActivitySummary
import org.selnonia.app.shared.dashboard.SubscriptionInfo
import org.selnonia.app.ui.AppModel

/**
 * Being private, it is visible only inside this file, and it suspends until loadTodayActivity
 * returns.
 */
private suspend fun loadTodayActivitySecond(model: AppModel, subscription: MutableState<SubscriptionInfo?>, records: MutableState<List<ActivityRecord>>, summary: MutableState<ActivitySummary?>, filter: MutableState<TodayFilter>, error: MutableState<String?>, loaded: MutableState<Boolean>) {
    loadTodayActivity(model, subscription, records, summary, filter, error, loaded)
}
