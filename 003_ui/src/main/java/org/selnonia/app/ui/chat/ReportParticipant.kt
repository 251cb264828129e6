/*
 * Files a report against the other participant's account, with a chosen reason and free-text
 * detail.
 */
package org.selnonia.app.ui.chat

import org.selnonia.app.shared.chat.ChatParticipant
import org.selnonia.app.shared.safety.ReportReason
import org.selnonia.app.ui.AppModel

/** Report the other chat participant. */
suspend fun reportParticipant(model: AppModel, other: ChatParticipant, reason: ReportReason, detail: String) {
    // The "ACCOUNT" target type means the account id is the reported target.
    model.chat.report("ACCOUNT", other.accountId, reason, detail)
}
