/*
 * Shows one record's detail for the signed-in member: its status and summary, the proofs
 * submitted, the processing history, and a consent toggle for the multimedia review app. Three
 * remembered states drive the screen: `detail`, `error` and `deleting`. `load()` fills `detail`
 * and `error`, and it runs on entry, from the refresh button, and after a proof is deleted.
 * Tapping a proof's delete button sets `deleting`, which opens a confirmation dialog. Confirming
 * clears `deleting` and then calls `deleteProof`.
 */
package org.selnonia.app.ui.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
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
import kotlinx.coroutines.launch
import org.selnonia.app.shared.activity.ActivityProof
import org.selnonia.app.shared.activity.ActivityRecordDetail
import org.selnonia.app.shared.activity.ActivityStatus
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.CenteredList
import org.selnonia.app.ui.common.DisplayTime
import org.selnonia.app.ui.common.ScreenScaffold
import org.selnonia.app.ui.common.SectionCard
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/**
 * 학회원 본인 기록 상세. 진행 상황·인증 목록·이력·멀티미디어 복습 동의.
 */
@Composable
fun RecordDetailScreen(model: AppModel, recordId: Long, onBack: () -> Unit) {
    // Coroutines started from click handlers run in this composition-bound scope, so they are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stays null until the first successful load. A later failed refresh keeps the old detail,
    // because only the success branch assigns it.
    var detail by remember { mutableStateOf<ActivityRecordDetail?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The proof awaiting delete confirmation. A non-null value makes the dialog below appear.
    var deleting by remember { mutableStateOf<ActivityProof?>(null) }

    // The `onFailure` handlers run in chain order, so `rethrowIfCancelled` sees the failure before
    // `error` is set. If it throws, the message is never assigned. On success, `error` is cleared
    // so a stale message disappears.
    suspend fun load() {
        runCatching { model.activity.detail(recordId) }
            .onFailure { it.rethrowIfCancelled() }
            .onSuccess { detail = it; error = null }
            .onFailure { error = it.userMessage() }
    }

    // 진입 시 한 번 읽는다.
    LaunchedEffect(Unit) { load() }

    ScreenScaffold(
        title = "기록",
        onBack = onBack,
        actions = {
            IconButton(onClick = { scope.launch { load() } }) {
                // Each tap launches a separate `load()`. If taps overlap, whichever call finishes
                // last decides the state.
                Icon(Icons.Filled.Refresh, contentDescription = "새로고침")
            }
        },
        content = {
            CenteredList(spacing = 20.dp) {
                // The error line goes first and can appear together with an older `detail` from an
                // earlier successful load.
                error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }

                val d = detail
                // With no detail, the loading text shows only while there is no error. After a
                // failed first load, only the error line appears.
                if (d == null) {
                    if (error == null) item { Text("불러오는 중…") }
                } else {
                    // 상태 + 기본 정보
                    item {
                        SectionCard(title = null) {
                            Row(
                                modifier = Modifier.padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // `weight(1f)` gives the title all the width left over, which
                                // pushes the status chip to the row's end.
                                Text(
                                    d.activityTitle.orEmpty(),
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.titleMedium,
                                    modifier = Modifier.weight(1f),
                                )
                                StatusChip(d.status)
                            }
                            // Group title and plan name are left out when null. Date and proof
                            // count always show, and a null date shows as blank.
                            d.activityGroupTitle?.let { Labeled("주제", it) }
                            d.planName?.let { Labeled("플랜", it) }
                            Labeled("날짜", d.recordDate.orEmpty())
                            // Proof progress is shown as submitted over required, e.g. proofCount
                            // 2 and requiredCount 3 give "2 / 3회".
                            Labeled("인증", "${d.proofCount} / ${d.requiredCount}회")
                            // When present, the judge's reason shows as plain text in the
                            // `Warning` colour rather than as a labelled row.
                            d.judgeReason?.let {
                                Text(
                                    it,
                                    modifier = Modifier.padding(vertical = 6.dp),
                                    color = Warning,
                                )
                            }
                            d.excuseText?.let { Labeled("낸 사유", it) }
                        }
                    }

                    // 낸 인증 목록
                    item {
                        SectionCard(title = "낸 인증") {
                            // The empty message and the loop below exclude each other in practice:
                            // with no proofs, the loop draws nothing.
                            if (d.proofs.isEmpty()) {
                                Text(
                                    "아직 낸 인증이 없습니다.",
                                    modifier = Modifier.padding(vertical = 6.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // A divider goes before every proof except the first, so dividers
                            // appear only between entries.
                            d.proofs.forEachIndexed { index, proof ->
                                if (index > 0) HorizontalDivider()
                                Column(
                                    modifier = Modifier.padding(vertical = 8.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    Text(
                                        DisplayTime.full(proof.createdAt),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                    // A null or empty proof text produces no `Text` at all.
                                    proof.text?.takeIf { it.isNotEmpty() }?.let { Text(it) }
                                    // The `LazyRow` gets items only when uploads exist. Each cell
                                    // receives the whole upload list and its index.
                                    if (proof.uploads.isNotEmpty()) {
                                        // 가로로 나열하되 프레임 폭을 넘으면 가로 스크롤한다.
                                        LazyRow(
                                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        ) { items(proof.uploads.size) { i -> RecordDetailUploadItem(proof.uploads, model, i) } }
                                    }
                                    // 제출 가능하고 사유 제출 상태가 아니면 본인이 낸 인증을 지울 수 있다.
                                    if (d.canSubmitProof && d.status != "EXCUSE_SUBMITTED" && proof.id != null) {
                                        // This only stores the proof, which opens the dialog.
                                        // Deletion needs `proof.id`, which is why the condition
                                        // above requires it to be non-null.
                                        TextButton(onClick = { deleting = proof }) { Text("삭제") }
                                    }
                                }
                            }
                        }
                    }

                    // 이력 — 처리 기록
                    if (d.events.isNotEmpty()) {
                        // The history card is skipped entirely when there are no events.
                        item {
                            SectionCard(title = "이력") {
                                d.events.forEachIndexed { index, event ->
                                    if (index > 0) HorizontalDivider()
                                    Column(
                                        modifier = Modifier.padding(vertical = 8.dp),
                                        verticalArrangement = Arrangement.spacedBy(2.dp),
                                    ) {
                                        Row(verticalAlignment = Alignment.Top) {
                                            // Each event's headline joins the actor label and the
                                            // translated target status with " · ", e.g. actorLabel
                                            // "관리자" and a status label "승인" read "관리자 · 승인".
                                            Text(
                                                event.actorLabel + " · " + ActivityStatus.label(event.toStatus),
                                                modifier = Modifier.weight(1f),
                                            )
                                            Text(
                                                DisplayTime.full(event.createdAt),
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.labelMedium,
                                            )
                                        }
                                        // The event reason appears in smaller, muted text, and
                                        // only when it is non-null.
                                        event.reason?.let {
                                            Text(
                                                it,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // 멀티미디어 복습 앱 동의 토글
                    item { ReviewConsentToggle(model, recordId, true) }
                }
            }
        },
    )

    // 본인이 낸 인증 삭제 확인
    val pendingDeleteProof = deleting
    // The dialog is composed after the scaffold. The local copy `pendingDeleteProof` keeps the
    // proof available to the confirm lambda after `deleting` has been reset to null.
    if (pendingDeleteProof != null) {
        // Dismissing or cancelling only clears `deleting`. Confirming clears it first, so the
        // dialog closes at once, then launches the deletion for the proof's id.
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("인증 삭제") },
            text = { Text("이 인증을 삭제할까요?") },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    pendingDeleteProof.id?.let { id ->
                        scope.launch {
                            // The handler order matches `load()`. On success the screen reloads to
                            // show the updated proof list and count. On failure the message goes
                            // to `error` and the current detail stays.
                            runCatching { model.activity.deleteProof(id) }
                                .onFailure { it.rethrowIfCancelled() }
                                .onSuccess { load() }
                                .onFailure { error = it.userMessage() }
                        }
                    }
                }) { Text("삭제") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("취소") } },
        )
    }
}

/**
 * Lays out one label-value row. The label takes the remaining width on the left, and the value
 * sits at the right edge in the muted `onSurfaceVariant` colour.
 */
@Composable
private fun Labeled(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Because of the label's weight, a long value keeps its natural width and the label column
        // shrinks to make room.
        Text(label, modifier = Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
