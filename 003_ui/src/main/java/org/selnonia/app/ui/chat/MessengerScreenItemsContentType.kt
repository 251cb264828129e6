/*
 * Adapts a per-item content-type function to index lookups over the given list.
 */
package org.selnonia.app.ui.chat

class MessengerScreenItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
