/*
 * Shows the day's activities. TodayActivity keeps the subscription, records, summary, filter,
 * loaded, error and preparing flags in remembered state. Its local reload fetches all three
 * sources in parallel when refresh changes or a proof or excuse dialog closes. The list picks a
 * status banner, then shows either an empty-state prompt (with a prepare button for active
 * subscriptions) or the filter control plus the filtered items. Summary derives pass, to-do and
 * waiting counts from the records for a card.
 */
package org.selnonia.app.ui.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.selnonia.app.shared.activity.ActivityRecord
import org.selnonia.app.shared.activity.ActivityStatus
import org.selnonia.app.shared.activity.ActivitySummary
import org.selnonia.app.shared.activity.SeoulTime
import org.selnonia.app.shared.dashboard.SubscriptionInfo
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.CenteredList
import org.selnonia.app.ui.common.Segmented
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage
import org.selnonia.app.ui.main.Route

/**
 * 오늘 활동 화면. 구독 상태, 활동 기록, 요약을 동시에 불러와 보여준다.
 */
@Composable
fun TodayActivity(
    model: AppModel,
    refresh: Int,
    onOpen: (Route) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // These states are kept as MutableState holders rather than only delegates so they can be
    // handed to prepareAndLoadTodayActivity, which writes them outside this composable.
    val recordsState = remember { mutableStateOf<List<ActivityRecord>>(emptyList()) }
    var records by recordsState
    val subscriptionState = remember { mutableStateOf<SubscriptionInfo?>(null) }
    var subscription by subscriptionState
    val summaryState = remember { mutableStateOf<ActivitySummary?>(null) }
    var summary by summaryState
    val filterState = remember { mutableStateOf(TodayFilter.TODO) }
    var filter by filterState
    val loadedState = remember { mutableStateOf(false) }
    var loaded by loadedState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var proofTarget by remember { mutableStateOf<ActivityRecord?>(null) }
    var excuseTarget by remember { mutableStateOf<ActivityRecord?>(null) }
    val preparingState = remember { mutableStateOf(false) }
    var preparing by preparingState

    // Only the exact string "ACTIVE" counts; a null subscription is treated as inactive, which
    // hides the prepare button and is passed to each ActivityItem.
    val active = subscription?.status == "ACTIVE"
    val now = SeoulTime.nowIso()
    val shown = when (filter) {
        TodayFilter.ALL -> records
        TodayFilter.DONE -> records.filter { it.status in ActivityStatus.DONE }
        TodayFilter.TODO -> records.filter { it.status !in ActivityStatus.DONE }
    }
    suspend fun reload() {
        try {
            // The three fetches run concurrently; if one throws, coroutineScope cancels the others
            // and the exception reaches the catch below.
            coroutineScope {
                val sub = async { fetchSubscription(model) }
                val rec = async { fetchRecords(model) }
                val sum = async { fetchSummary(model) }
                subscription = sub.await(); records = rec.await(); summary = sum.await()
            }
            // 할 일 필터인데 남은 활동이 없으면 전체로 바꾼다.
            if (filter == TodayFilter.TODO && records.all { it.status in ActivityStatus.DONE }) {
                filter = TodayFilter.ALL
            }
            error = null
        } catch (e: Throwable) {
            rethrowIfCancelled(e)
            error = userMessage(e)
        }
        // Set after both success and failure, so the empty-state and no-subscription items appear
        // even when loading failed.
        loaded = true
    }
    // Keyed on refresh: a new value cancels a running reload and starts another, and the first
    // composition loads once.
    LaunchedEffect(refresh) { reload() }

    CenteredList {
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        when {
            // Order matters: PENDING wins over paused, and the no-subscription notice waits for
            // the first load so it does not show before data arrives.
            subscription?.status == "PENDING" -> item { PendingStatusItem() }
            subscription?.paused == true -> item { PausedStatusItem() }
            loaded && subscription == null -> item { NoSubscriptionItem() }
        }
        if (records.isNotEmpty()) item { Summary(records, summary) }
        if (records.isEmpty() && loaded) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("오늘 발행된 활동이 없습니다.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // 구독이 ACTIVE 일 때만 활동을 불러오는 버튼을 띄운다.
                    if (active) {
                        // Setting preparing before launching disables the button at once, so
                        // repeated taps do not start a second prepare.
                        TextButton(
                            onClick = {
                                preparing = true
                                // Prepares this month's activities, then reloads; a failure lands in error.
                                scope.launch {
                                    prepareAndLoadTodayActivity(
                                        model, subscriptionState, recordsState, summaryState,
                                        filterState, errorState, loadedState, preparingState,
                                    )
                                }
                            },
                            enabled = !preparing,
                        ) { Text(if (preparing) "불러오는 중…" else "내 활동 불러오기") }
                    }
                }
            }
        } else if (records.isNotEmpty()) {
            item { Segmented(TodayFilter.entries, filter, { it.label }, { filter = it }) }
            // Keyed by record id so item state follows its record when filtering or reloading
            // reorders the list; ids must be unique within shown.
            items(shown, key = { it.id }) { record ->
                ActivityItem(record, now, active, onOpen, { proofTarget = it }, { excuseTarget = it })
            }
        }
    }

    proofTarget?.let { record ->
        ProofDialog(model, record) {
            /**
             * The target is cleared first so the dialog leaves composition, then a reload picks up
             * the record's new status.
             */
            proofTarget = null
            scope.launch { reload() }
        }
    }
    excuseTarget?.let { record ->
        ExcuseDialog(model, record) {
            excuseTarget = null
            scope.launch { reload() }
        }
    }
}

@Composable
private fun Summary(records: List<ActivityRecord>, summary: ActivitySummary?) {
    val required = records.filter { it.activityRequired }
    // Only required records with APPROVED or EXCUSED pass; with 4 required, 2 approved and 1
    // excused, the text reads 3 / 4 and the bar shows 0.75.
    val passed = required.count { it.status == "APPROVED" || it.status == "EXCUSED" }
    // Unlike passed, the to-do and waiting counts include records that are not required.
    val todo = records.count { it.status in ActivityStatus.TODO }
    val waiting = records.count { it.status in ActivityStatus.WAITING }

    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The guard keeps required.size above zero for the progress division.
            if (required.isNotEmpty()) {
                Text(
                    "필수 ${passed} / ${required.size} 인정",
                    style = MaterialTheme.typography.bodyMedium,
                )
                LinearProgressIndicator(
                    progress = { passed.toFloat() / required.size },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("할 일 ${todo}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Text("판정 대기 ${waiting}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // The streak appears only when the summary fetch returned a non-null value.
                summary?.let {
                    Text("연속 ${it.currentStreak}일", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
