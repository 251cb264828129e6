/*
 * Holds Compose state for a pending report, a pending confirmation and a user-facing message, and
 * runs safety actions on the given coroutine scope. report and confirm only set state, while run
 * launches at once. execute shows the status and then reloads only on success; any failure other
 * than cancellation sets message through userMessage.
 */
package org.selnonia.app.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.selnonia.app.shared.safety.ReportReason

class SafetyActions(private val scope: CoroutineScope) {
    var reporting by mutableStateOf<ReportRequest?>(null)
    var confirming by mutableStateOf<SafetyConfirm?>(null)
    var message by mutableStateOf<String?>(null)

    fun report(title: String, submit: suspend (ReportReason, String) -> Unit) {
        reporting = ReportRequest(title, submit)
    }

    fun confirm(
        title: String,
        body: String? = null,
        confirmLabel: String,
        status: String? = null,
        action: suspend () -> Unit,
        reloadIfAccepted: suspend () -> Unit = {},
    ) {
        // Nothing runs until the stored action is invoked, and each invocation launches its own
        // execute.
        confirming = SafetyConfirm(title, body, confirmLabel) {
            scope.launch { execute(status, action, reloadIfAccepted) }
        }
    }

    fun run(status: String? = null, action: suspend () -> Unit, reloadIfAccepted: suspend () -> Unit = {}) {
        scope.launch { execute(status, action, reloadIfAccepted) }
    }

    // Cancellation is passed through; other failures end up in the message.
    private suspend fun execute(done: String?, perform: suspend () -> Unit, then: suspend () -> Unit) {
        runCatching { perform() }
            .onFailure { rethrowIfCancelled(it) }
            .onSuccess {
                done?.let { message = it }
                then()
            }
            .onFailure { message = userMessage(it) }
    }
}
