/*
 * Renders a screen that lists plan schedules, the user's own personal activities with add, edit
 * and delete controls, and grouped activities with 30-day statistics. Data enters through load,
 * which fetches a guide and a personal topic concurrently and pushes the results into Compose
 * state through setter lambdas, and the list recomposes from that state. A new refresh value
 * reruns load, closing the edit dialog reloads through the remembered coroutine scope, and
 * confirming a delete hands the raw state holders to deleteAndReload. Failures become a message at
 * the top of the list, while cancellation is rethrown instead of being shown.
 */
package org.selnonia.app.ui.activity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.selnonia.app.shared.activity.MyActivityGuide
import org.selnonia.app.shared.activity.PersonalActivityItem
import org.selnonia.app.shared.activity.PersonalActivityTopic
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.CenteredList
import org.selnonia.app.ui.common.SectionCard
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun MyActivity(model: AppModel, refresh: Int) {
    // The scope is tied to this composable, so reloads launched from the dialogs are cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Each state object is kept alongside its delegated var because deleteAndReload takes the
    // holders themselves, while the setter lambdas and the list read through the delegates.
    val guideState = remember { mutableStateOf<MyActivityGuide?>(null) }
    var guide by guideState
    val personalState = remember { mutableStateOf<PersonalActivityTopic?>(null) }
    var personal by personalState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // 전용 활동 편집 상태 (신규/수정). null = 닫힘
    var editing by remember { mutableStateOf<PersonalEdit?>(null) }
    // A non-null value shows the delete confirmation for that item, and nothing is removed until
    // the user confirms.
    var deleting by remember { mutableStateOf<PersonalActivityItem?>(null) }

    // Keyed on refresh, so the first composition loads, and each new refresh value cancels any
    // running load and starts a fresh one.
    LaunchedEffect(refresh) { load(model, { guide = it }, { personal = it }, { error = it }) }

    CenteredList(spacing = 20.dp) {
        // The message is shown as the first list item and stays until a later load succeeds,
        // because load sets the error to null only on success.
        error?.let {
            item { Text(it, color = MaterialTheme.colorScheme.error) }
        }

        // One card per plan, and nothing is shown while the guide or its plans are null.
        guide?.plans?.forEach { plan ->
            item {
                SectionCard("플랜") {
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                        Text(plan.planName.orEmpty(), modifier = Modifier.weight(1f))
                        Text(
                            "${plan.daysText} · ${plan.windowText}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }

        // 내 전용 활동 (추가/수정/삭제)
        personal?.let { pt ->
            if (pt.allowed || pt.activities.isNotEmpty()) {
                // Because of the condition above, a topic that is not allowed and has no
                // activities shows no card. A topic that is not allowed but still holds activities
                // shows them under a warning, with no add button.
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        SectionCard(pt.title ?: "내 전용 활동") {
                            if (!pt.allowed) {
                                Text(
                                    "지금 이용 중인 플랜에서는 전용 활동이 발행되지 않습니다.",
                                    modifier = Modifier.padding(vertical = 6.dp),
                                    color = Warning,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Only activated items are listed and counted toward the limit. For
                            // example, with max 3 and two activated items plus one deactivated
                            // item, the button reads 2/3 and stays enabled.
                            val active = pt.activities.filter { it.activated }
                            active.forEachIndexed { i, item ->
                                if (i > 0) HorizontalDivider()
                                // Tapping anywhere on the row opens the editor for this item. The
                                // delete icon handles its own click separately.
                                Row(
                                    Modifier.fillMaxWidth().clickable { editing = PersonalEdit(item) }.padding(vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                            if (item.required) Text(
                                                "필수",
                                                color = MaterialTheme.colorScheme.primary,
                                                fontWeight = FontWeight.Bold,
                                                style = MaterialTheme.typography.labelSmall,
                                            )
                                            Text(item.title)
                                        }
                                        item.how?.let { how ->
                                            Text(
                                                "인증 방법: $how",
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.labelMedium,
                                            )
                                        }
                                    }
                                    // This only opens the confirmation dialog. The actual delete
                                    // happens in the dialog's confirm handler.
                                    IconButton(onClick = { deleting = item }) {
                                        Icon(Icons.Filled.Delete, "삭제")
                                    }
                                }
                            }
                            if (pt.allowed) {
                                // PersonalEdit(null) opens the editor in create mode. The button
                                // is disabled once the active count reaches max, for example at
                                // 3/3.
                                TextButton(
                                    onClick = { editing = PersonalEdit(null) },
                                    enabled = active.size < pt.max,
                                ) {
                                    Icon(Icons.Filled.Add, null, Modifier.size(18.dp))
                                    Text(" 활동 추가 (${active.size}/${pt.max})")
                                }
                            }
                        }
                        // This note is always shown under the card, whether or not the plan allows
                        // personal activities.
                        Text(
                            "바꾼 내용은 다음 발행부터 적용됩니다. 이미 발행된 오늘 기록은 그대로입니다.",
                            modifier = Modifier.padding(start = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        // Group cards come after the personal card, and each activity inside a group is separated
        // by a divider.
        guide?.groups?.forEach { group ->
            item {
                SectionCard(group.title.orEmpty()) {
                    group.activities.forEachIndexed { i, act ->
                        if (i > 0) HorizontalDivider()
                        Column(
                            modifier = Modifier.padding(vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                if (act.required) Text(
                                    "필수",
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                Text(act.title.orEmpty(), modifier = Modifier.weight(1f))
                                // The 30-day pass rate is rounded to the nearest whole percent, so
                                // 66.6 shows as 67%, and nothing is shown when the stats or the
                                // rate are null.
                                act.stats?.passRate30?.let {
                                    Text(
                                        "${it.roundToInt()}%",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }
                            }
                            // The detail line appears only when at least one day is counted in the
                            // 30-day window, so stats with days30 of 0 show no counts.
                            act.stats?.takeIf { it.days30 > 0 }?.let {
                                Text(
                                    "30일 성공 ${it.passed30} · 실패 ${it.failed30} · 연속 ${it.streak}일",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The dismiss callback clears editing before reloading, so the dialog closes at once while the
    // guide, the personal topic and the error are refreshed in the background.
    editing?.let { e ->
        PersonalActivityDialog(model, e.item) {
            editing = null
            scope.launch { load(model, { guide = it }, { personal = it }, { error = it }) }
        }
    }
    // Confirming clears deleting before launching the delete, so the dialog closes immediately
    // instead of waiting for the request to finish.
    deleting?.let { d ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    scope.launch { deleteAndReload(model, d, guideState, personalState, errorState) }
                }) { Text("삭제") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("취소") } },
            title = { Text("전용 활동 삭제") },
            text = { Text("이 활동을 삭제할까요?") },
        )
    }
}

/**
 * The result of runCatching is folded: success clears any earlier error, and failure first
 * rethrows cancellation, so a superseded or abandoned load is never shown as a message. Otherwise
 * the failure's user message is stored. On failure the setters that were not reached keep their
 * previous values.
 */
internal suspend fun load(
    model: AppModel,
    setGuide: (MyActivityGuide?) -> Unit,
    setPersonal: (PersonalActivityTopic?) -> Unit,
    setError: (String?) -> Unit,
) = runCatching {
    // If either request fails, the scope cancels the other one. The guide is set before the
    // personal topic is awaited, so a failure in fetchPersonal can leave a new guide next to the
    // old personal topic.
    coroutineScope {
        // Both requests are started before either is awaited, so the guide and the personal topic
        // are fetched concurrently rather than one after the other.
        val g = async { fetchGuide(model) }
        val p = async { fetchPersonal(model) }
        setGuide(g.await())
        setPersonal(p.await())
    }
}.fold(onSuccess = { setError(null) }, onFailure = { e ->
    rethrowIfCancelled(e); setError(e.userMessage())
})
