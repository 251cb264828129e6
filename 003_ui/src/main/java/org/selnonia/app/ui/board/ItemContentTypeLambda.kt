package org.selnonia.app.ui.board

internal class ItemContentTypeLambda(private val items: List<Any>) : (Int) -> Any? {
    // Default content type: the item is looked up, but no type is assigned.
    override fun invoke(i: Int): Any? {
        // Reading the item still throws for an out-of-range index.
        items[i]
        return null
    }
}
