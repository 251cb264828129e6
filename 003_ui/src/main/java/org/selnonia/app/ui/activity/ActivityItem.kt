/*
 * Renders one activity record as a RecordCard and binds the record into each card action, so
 * callers pass handlers that take the record instead of building lambdas for each row.
 */
package org.selnonia.app.ui.activity

import androidx.compose.runtime.Composable
import org.selnonia.app.shared.activity.ActivityRecord
import org.selnonia.app.ui.main.Route

/** 기록 한 줄 — [RecordCard] 에 이 기록을 묶은 동작을 넘긴다. "상세" 는 기록 상세 화면을 연다. */
@Composable
fun ActivityItem(
    record: ActivityRecord,
    now: String,
    active: Boolean,
    onOpen: (Route) -> Unit,
    onProof: (ActivityRecord) -> Unit,
    onExcuse: (ActivityRecord) -> Unit,
) {
    // now and active go to the card unchanged; only the three actions are wrapped.
    RecordCard(
        record,
        now,
        active,
        onProof = { onProof(record) },
        onExcuse = { onExcuse(record) },
        onDetail = { openRecordDetail(onOpen, record) },
    )
}
