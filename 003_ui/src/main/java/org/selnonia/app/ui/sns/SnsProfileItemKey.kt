package org.selnonia.app.ui.sns

/** Supplies the lazy-list key for the item at an index. */
class SnsProfileItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key comes from the item at the index; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
