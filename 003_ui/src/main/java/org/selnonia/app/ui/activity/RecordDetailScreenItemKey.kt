package org.selnonia.app.ui.activity

/** Maps an item index to the caller's key for the item at that index. */
class RecordDetailScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items, and keys from key must be unique and stable.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
