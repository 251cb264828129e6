/*
 * Shows the past-activity screen: a summary card, the loaded records and a more button, all driven
 * by Compose state remembered in the composable. Whenever refresh changes, the first page and the
 * summary are fetched at the same time. loadMore appends later pages through the same records,
 * total, page and loading holders the screen reads. Failures become a message shown at the top of
 * the list, while cancellation is rethrown so that leaving the screen stops the work without an
 * error.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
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
import org.selnonia.app.shared.activity.ActivitySummary
import org.selnonia.app.shared.activity.SeoulTime
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.CenteredList
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage
import org.selnonia.app.ui.main.Route
import kotlin.math.roundToInt

/**
 * 지난 기록 화면. 요약과 함께 지난 활동 기록을 한 쪽(30개)씩 불러오고, "더 보기" 로 다음 쪽을 붙인다.
 */
@Composable
fun ActivityHistory(
    model: AppModel,
    refresh: Int,
    onOpen: (Route) -> Unit,
) {
    // The scope is tied to the composition, so a page load started by the button is cancelled when
    // the screen leaves.
    val scope = rememberCoroutineScope()
    // records, total, page and loading are kept as state holders rather than delegated vars,
    // because they are passed as objects to the paging code, which updates them in place.
    val records = remember { mutableStateOf<List<ActivityRecord>>(emptyList()) }
    val total = remember { mutableLongStateOf(0L) }
    // The last page loaded; pages start at 1.
    val page = remember { mutableIntStateOf(1) }
    val loading = remember { mutableStateOf(false) }
    var summary by remember { mutableStateOf<ActivitySummary?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition and passed to each record item.
    val now = SeoulTime.nowIso()

    // Keyed on refresh, so a new value starts again from the first page.
    LaunchedEffect(refresh) {
        try {
            // coroutineScope makes a failure in either request cancel the other and reach the
            // catch below.
            coroutineScope {
                val list = async { fetchHistory(model) }
                val sum = async { fetchSummary(model) }
                val first = list.await()
                // Resets to the first page, replacing any records appended before the refresh.
                records.value = first.list; total.longValue = first.total; page.intValue = 1
                // The records are set before the summary is awaited, so the list can appear while
                // the summary is still loading.
                summary = sum.await()
            }
            // The error is cleared only once both requests have succeeded.
            error = null
        } catch (e: Throwable) {
            // Checked first, so a load cancelled by a new refresh value or by leaving the screen
            // is not shown as an error.
            rethrowIfCancelled(e)
            error = userMessage(e)
        }
        // Set even after a failure, so the empty-list text can appear alongside the error.
        loaded = true
    }

    CenteredList {
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        summary?.let { item { HistorySummary(it) } }
        // loaded keeps the empty text hidden until the first load has finished.
        if (records.value.isEmpty() && loaded) {
            item { Text("지난 기록이 없습니다.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // 지난 기록에서는 인증·사유를 내지 않으니 active 는 false, 상세만 연다.
        items(records.value, key = { it.id }) { record ->
            ActivityItem(record, now, false, onOpen, {}, {})
        }
        // Compares the loaded count with the server's total: 30 of 45 shows the button, and 45 of
        // 45 hides it.
        if (records.value.size < total.longValue) {
            item {
                TextButton(
                    onClick = {
                        scope.launch {
                            // runCatching catches the propagated failure; a cancellation is
                            // rethrown, and anything else becomes the error text.
                            runCatching { loadMoreRecords(loading, records, total, model, page) }
                                .onFailure { rethrowIfCancelled(it); error = userMessage(it) }
                        }
                    },
                    enabled = !loading.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (loading.value) "불러오는 중…" else "더 보기") }
            }
        }
    }
}

/**
 * 다음 쪽을 불러와 [records] 끝에 붙이고 [total] 과 [page] 를 옮긴다. Failures propagate to the
 * caller; [loading] is cleared either way.
 */
internal suspend fun loadMore(
    loading: MutableState<Boolean>,
    records: MutableState<List<ActivityRecord>>,
    total: MutableLongState,
    model: AppModel,
    page: MutableIntState,
) {
    // Set before the request, so the button is disabled while it runs.
    loading.value = true
    try {
        // Requests the page after the last one loaded, 30 records per page; after page 1 it asks
        // for page 2, which holds records 31 to 60.
        val next = model.activity.history(null, null, page.intValue + 1, 30)
        records.value = records.value + next.list
        total.longValue = next.total
        // The page advances only after the records are appended, so a failed request leaves it
        // unchanged and the next attempt asks for the same page.
        page.intValue += 1
    } finally {
        // Runs on success, failure and cancellation alike, so the button is never left disabled.
        loading.value = false
    }
}

/**
 * The summary card shows streaks on the first line and day counts below, and the rate is left out
 * when passRate is null.
 */
@Composable
private fun HistorySummary(summary: ActivitySummary) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("연속 ${summary.currentStreak}일 · 최장 ${summary.longestStreak}일", style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("인정 ${summary.passDays}일", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Text("미인정 ${summary.failDays}일", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // The rate is a percentage, shown rounded to a whole number.
                summary.passRate?.let {
                    // roundToInt rounds to the nearest whole number, with halves going up, so
                    // 66.67 shows as 67% and 66.5 as 67%.
                    Text("인정률 ${it.roundToInt()}%", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
