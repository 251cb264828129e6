/*
 * Draws one chat-list entry for a lazy list, picked by index: a row for the room with a divider
 * beneath it.
 */
package org.selnonia.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.selnonia.app.shared.chat.ChatRoom
import org.selnonia.app.ui.AppModel

class MessengerScreenItemsContent(
    private val items: List<Any?>,
    private val model: AppModel,
    private val onOpen: (ChatRoom) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The cast is unchecked, so an entry that is not a ChatRoom throws ClassCastException.
        val r = items[index] as ChatRoom
        // The open callback is remembered per callback and room, so recompositions reuse it; a
        // missing account id is passed as 0.
        ChatRoomRow(
            room = r,
            me = model.accountId ?: 0L,
            onOpen = remember<() -> Unit>(onOpen, r) {
                ({ onOpen(r) })
            },
        )
        HorizontalDivider()
    }
}
