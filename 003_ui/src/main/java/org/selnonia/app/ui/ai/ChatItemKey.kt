/*
 * Derives each item's key by passing its index and the chat at that index to key, throwing when
 * out of range.
 */
package org.selnonia.app.ui.ai

import org.selnonia.app.shared.ai.AiChat

class ChatItemKey(
    private val key: (Int, AiChat) -> Any,
    private val items: List<AiChat>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
