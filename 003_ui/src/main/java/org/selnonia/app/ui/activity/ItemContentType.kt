package org.selnonia.app.ui.activity

/** Content type for every item is null; the item is still read by index. */
class ItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This read is kept, so an out-of-range index still throws even though null is returned.
        items[index]
        return null
    }
}
