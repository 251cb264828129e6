/*
 * Maps index i to contentType(items[i]); an index outside items throws.
 */
package org.selnonia.app.ui.chat

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
