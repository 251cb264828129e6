package org.selnonia.app.shared.rich

/** An ordered or unordered list; [items] are block lists per
 * item; [start] is the first ordered number. */
data class RichList(val ordered: Boolean, val start: Int, val items: List<List<RichBlock>>) : RichBlock
