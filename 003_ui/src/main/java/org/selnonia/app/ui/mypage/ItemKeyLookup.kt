/*
 * Maps a list position to a non-null key computed from that item.
 */
package org.selnonia.app.ui.mypage

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(position: Int): Any = key(items[position])
}
