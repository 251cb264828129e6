package org.selnonia.app.ui.activity

/** Maps an item index to the caller's content type for the item at that index. */
class RecordDetailScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items; otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
