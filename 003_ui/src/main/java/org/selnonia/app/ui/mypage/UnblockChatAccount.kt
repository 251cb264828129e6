/*
 * Lifts a chat block by passing its account id to the chat model.
 */
package org.selnonia.app.ui.mypage

import org.selnonia.app.shared.chat.ChatBlock
import org.selnonia.app.ui.AppModel

internal suspend fun unblockChatAccount(model: AppModel, c: ChatBlock) {
    model.chat.unblock(c.accountId)
}
