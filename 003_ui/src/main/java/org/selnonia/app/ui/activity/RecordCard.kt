/*
 * Renders one activity record as a card with a vertical stack of lines: optional group title, a
 * title row with a required badge and status chip, the proof method, the time window with a proof
 * counter, a judge reason or submitted excuse depending on status, and an action row. It keeps no
 * state of its own. Everything comes from the record, the `now` string and the `active` flag.
 * Button taps go to the three callbacks the caller supplies.
 */
package org.selnonia.app.ui.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.selnonia.app.shared.activity.ActivityRecord

/**
 * The caller owns all state, so recomposing with a new `now` or `active` value is what makes the
 * action buttons appear or disappear.
 */
@Composable
fun RecordCard(
    record: ActivityRecord,
    now: String,
    active: Boolean,
    onProof: () -> Unit,
    onExcuse: () -> Unit,
    onDetail: () -> Unit,
) {
    // Shared muted colour for the group title, method, window, counter and excuse lines, so they
    // read as secondary to the title.
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // 묶음(행사) 맥락
            record.activityGroupTitle?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.labelMedium,
                    color = secondary,
                )
            }
            // 제목 + 필수 + 상태
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The badge appears only when `activityRequired` is true. The background is
                // applied before the padding, so the filled rounded box also covers the padded
                // area around the text.
                if (record.activityRequired) {
                    Text(
                        "필수",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(4.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                    )
                }
                // A null title is drawn as empty text. The weight takes all remaining row width,
                // which keeps the status chip pushed to the right edge.
                Text(
                    record.activityTitle ?: "",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                StatusChip(record.status)
            }
            record.how?.let {
                Text(
                    "인증 방법: $it",
                    style = MaterialTheme.typography.bodySmall,
                    color = secondary,
                )
            }
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    record.windowText(now),
                    style = MaterialTheme.typography.labelMedium,
                    color = secondary,
                    modifier = Modifier.weight(1f),
                )
                // The counter shows when more than one proof is required or any proof is already
                // in. For example, 0/1 is hidden, while 1/1 and 0/3 are both shown.
                if (record.requiredCount > 1 || record.proofCount > 0) {
                    Text(
                        "인증 ${record.proofCount}/${record.requiredCount}",
                        style = MaterialTheme.typography.labelMedium,
                        color = secondary,
                    )
                }
            }
            record.judgeReason?.let { reason ->
                if (record.status in setOf("REJECTED", "ON_HOLD", "MISSED")) {
                    Text(reason, style = MaterialTheme.typography.bodySmall, color = Warning)
                }
            }
            // The excuse text is shown only while the status is exactly `EXCUSE_SUBMITTED`, even
            // if `excuseText` is set.
            if (record.status == "EXCUSE_SUBMITTED") {
                record.excuseText?.let {
                    Text("낸 사유: $it", style = MaterialTheme.typography.bodySmall, color = secondary)
                }
            }
            // 다음 가능 행동 + 상세 진입
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (record.canSubmitProof(now, active)) {
                    Button(onClick = onProof) {
                        // Once at least one proof exists, the label switches from first submission
                        // to additional proof.
                        Text(if (record.proofCount > 0) "추가 인증" else "인증하기")
                    }
                }
                // This check is independent of the proof check, so both buttons can appear
                // together, or neither.
                if (record.canSubmitExcuse(now, active)) {
                    OutlinedButton(onClick = onExcuse) { Text("불참 사유") }
                }
                // The spacer absorbs the free width, so the detail button, which is always shown,
                // sits at the right end.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDetail) { Text("상세") }
            }
        }
    }
}
