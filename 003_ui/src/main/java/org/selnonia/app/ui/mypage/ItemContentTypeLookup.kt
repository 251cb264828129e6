/*
 * Maps a list position to its item's content type by applying contentType to items[position].
 */
package org.selnonia.app.ui.mypage

class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(position: Int): Any? = contentType(items[position])
}
