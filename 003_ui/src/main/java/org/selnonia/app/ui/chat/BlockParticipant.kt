package org.selnonia.app.ui.chat

import org.selnonia.app.shared.chat.ChatParticipant
import org.selnonia.app.ui.AppModel

/** Block the other chat participant. */
suspend fun blockParticipant(model: AppModel, other: ChatParticipant) {
    // Blocking targets the other participant's account, not this room.
    model.chat.block(other.accountId)
}
