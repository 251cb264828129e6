package org.selnonia.app.ui.activity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.selnonia.app.shared.activity.ActivityRecord

@Composable
private fun LazyItemScope.TodayActivityRecordItem(
    items: List<ActivityRecord>,
    index: Int,
    now: String,
    active: Boolean,
    onOpen: (ActivityRecord) -> Unit,
    proofTargetState: MutableState<ActivityRecord?>,
    excuseTargetState: MutableState<ActivityRecord?>,
) {
    val item = items[index]
    // Each callback is remembered per record, so recompositions hand RecordCard the same
    // instances; onDetail also keys on onOpen, so a replaced handler is picked up.
    val onProof = remember(item) { { proofTargetState.value = item } }
    val onExcuse = remember(item) { { excuseTargetState.value = item } }
    val onDetail = remember(onOpen, item) { { onOpen(item) } }
    RecordCard(
        item,
        now,
        active,
        onProof,
        onExcuse,
        onDetail,
    )
}
