/*
 * Item-key function that ignores its argument and returns null for any item.
 */
package org.selnonia.app.ui.chat

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
