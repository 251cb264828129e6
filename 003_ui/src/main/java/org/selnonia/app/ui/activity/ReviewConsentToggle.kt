/*
 * Shows a switch for whether a record's review may be published as a testimonial. It loads the
 * state once per recordId and writes changes through model.activity. Turning the switch on calls
 * setConsent at once. Turning it off only raises confirmOff, and the dialog's confirm button then
 * clears the flag and calls setConsent(false). Nothing is drawn until the loaded state is non-null
 * and visible.
 */
package org.selnonia.app.ui.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.selnonia.app.shared.activity.ReviewConsentState
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.SectionCard
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/**
 * 기록의 회고를 후기로 공개하는 데 동의하는 토글. 켜면 바로 반영되고,
 * 끌 때는 확인 대화상자를 먼저 띄운다.
 */
@Composable
fun ReviewConsentToggle(model: AppModel, recordId: Long, inCard: Boolean = false) {
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<ReviewConsentState?>(null) }
    val confirmOff = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Runs in the composition's scope. On success, a non-null returned state replaces the shown
    // one and any earlier error is cleared; a null result keeps the old state but still clears the
    // error. Failures go through rethrowIfCancelled first, and userMessage then turns them into
    // the text Toggle shows.
    fun setConsent(on: Boolean) = scope.launch {
        runCatching { model.activity.setReviewConsent(recordId, on) }
            .onSuccess {
                it?.let { s -> state.value = s }
                error.value = null
            }.onFailure { e ->
                rethrowIfCancelled(e)
                error.value = userMessage(e)
            }
    }

    // Keyed on recordId, so a different record triggers a fresh load while the previous value
    // stays shown until it finishes.
    LaunchedEffect(recordId) { state.value = model.activity.reviewConsent(recordId) }

    val current = state.value ?: return // 아직 불러오지 않았거나 상태가 없음
    if (!current.visible) return // 표시 대상이 아니면 아무것도 그리지 않는다

    // Both branches use the same Toggle and handler; inCard only adds the SectionCard wrapper and
    // 6 dp of vertical padding.
    if (inCard) {
        SectionCard {
            Column(modifier = Modifier.padding(vertical = 6.dp)) {
                Toggle(current, error.value) { on ->
                    if (on) setConsent(true) else confirmOff.value = true
                }
            }
        }
    } else {
        Toggle(current, error.value) { on ->
            if (on) setConsent(true) else confirmOff.value = true
        }
    }

    // Dismissing outside or choosing to keep only clears the flag, so the switch stays on because
    // consented was never changed.
    if (confirmOff.value) {
        AlertDialog(
            onDismissRequest = { confirmOff.value = false },
            title = { Text("동의를 거두면") },
            text = {
                Text(
                    "이 다짐·회고로 곁에불리지 않고, 지금 연결된 회고 전체를 실명부 연결과 " +
                        "함께 이 기기에서 지워요. 다짐 기록은 그대로 남아요(ADR-0029).",
                )
            },
            confirmButton = {
                TextButton(onClick = { confirmOff.value = false; setConsent(false) }) {
                    Text("그래도 거둘래요")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmOff.value = false }) { Text("남겨 둘래요") }
            },
        )
    }
}

@Composable
private fun Toggle(state: ReviewConsentState, error: String?, onChange: (Boolean) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("후기로 공개해도 좋아요", modifier = Modifier.weight(1f))
            // A consented switch stays enabled even when available is false, so consent can still
            // be withdrawn. For example, available=false with consented=true gives enabled=true,
            // while available=false with consented=false disables it.
            Switch(
                checked = state.consented,
                onCheckedChange = onChange,
                enabled = state.available || state.consented,
            )
        }
        // Optional helper text from the state, drawn small and muted under the row.
        state.text?.let {
            Text(
                it,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The last failure message goes below the helper text, in the error color.
        error?.let {
            Text(
                it,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
