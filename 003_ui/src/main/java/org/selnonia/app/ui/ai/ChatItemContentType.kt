/*
 * Reports no content type for any chat index, but throws when the index is out of range.
 */
package org.selnonia.app.ui.ai

import org.selnonia.app.shared.ai.AiChat

class ChatItemContentType(
    private val items: List<AiChat>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index] // bounds check
        return null
    }
}
