/*
 * Renders one message row of a chat room's lazy list, so it can be passed wherever item content of
 * type (LazyItemScope, Int) -> Unit is expected. It reads the message at the index, works out
 * ownership, deletion, unread count and group status, and passes them to ChatBubble.
 */
package org.selnonia.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.selnonia.app.shared.chat.ChatMessage
import org.selnonia.app.shared.chat.ChatRoom
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.SafetyActions

internal class ChatRoomScreenItemContent(
    private val items: List<Any>,
    private val me: Long,
    private val model: AppModel,
    private val room: ChatRoom,
    private val safety: SafetyActions,
    private val deletedIds: MutableState<Set<Long>>,
    private val lastRead: SnapshotStateMap<Long, Long>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the entry at this index is not a ChatMessage, so this is only called
        // for indices that hold messages.
        val message = items[index] as ChatMessage
        val mine = message.senderAccountId == me
        // A message counts as deleted if flagged on the message itself or if its id is in the
        // locally held deletedIds set.
        val deleted = message.deleted || deletedIds.value.contains(message.id)
        val unread = unreadCount(room, lastRead, message)
        val isGroup = !room.isDirect
        // Only messages from others that are still visible can be reported.
        val report =
            if (!mine && !deleted) {
                // Keyed on safety, model and message, so the menu item is rebuilt only when one of
                // them changes.
                remember(safety, model, message) { ReportMessageMenuItem(safety, model, message) }
            } else {
                null
            }
        ChatBubble(model, message, mine, deleted, unread, isGroup, report)
    }
}
