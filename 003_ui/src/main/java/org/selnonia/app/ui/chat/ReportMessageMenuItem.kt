/*
 * Menu callback that passes SafetyActions.report a title and a ReportMessageAction bound to this
 * message; the report call runs inside that action.
 */
package org.selnonia.app.ui.chat

import org.selnonia.app.shared.chat.ChatMessage
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.SafetyActions

internal class ReportMessageMenuItem(
    private val safety: SafetyActions,
    private val model: AppModel,
    private val message: ChatMessage
) : () -> Unit {
    override fun invoke() {
        safety.report("메시지 신고하기", ReportMessageAction(model, message))
    }
}
