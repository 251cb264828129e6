/*
 * Suspending report callback that calls model.chat.report with the fixed type "MESSAGE", this
 * message's id, and the given reason and detail.
 */
package org.selnonia.app.ui.chat

import org.selnonia.app.shared.chat.ChatMessage
import org.selnonia.app.shared.safety.ReportReason
import org.selnonia.app.ui.AppModel

internal class ReportMessageAction(
    private val model: AppModel,
    private val message: ChatMessage
) : suspend (ReportReason, String) -> Unit {
    override suspend fun invoke(reason: ReportReason, detail: String) {
        model.chat.report("MESSAGE", message.id, reason, detail)
    }
}
