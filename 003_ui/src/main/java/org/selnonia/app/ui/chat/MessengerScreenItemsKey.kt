/*
 * Adapts a per-item key function to index lookups over the given list.
 */
package org.selnonia.app.ui.chat

class MessengerScreenItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
