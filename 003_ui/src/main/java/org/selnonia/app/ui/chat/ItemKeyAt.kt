/*
 * Maps index i to key(items[i]); an index outside items throws.
 */
package org.selnonia.app.ui.chat

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
