package org.selnonia.app.ui.activity

/** Default `contentType` for `items(list)`: every item has no content type. */
object RecordDetailScreenDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all items under one shared content type.
     */
    override fun invoke(it: Any?): Any? = null
}
