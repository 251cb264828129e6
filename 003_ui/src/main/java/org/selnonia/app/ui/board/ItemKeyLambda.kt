/*
 * Computes a list item's key from its index and the item.
 */
package org.selnonia.app.ui.board

internal class ItemKeyLambda(private val key: (Int, Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
