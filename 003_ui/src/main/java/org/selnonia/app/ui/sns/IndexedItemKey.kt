/*
 * Turns a list index into a key from key(index, post); an out-of-range index throws.
 */
package org.selnonia.app.ui.sns

import org.selnonia.app.shared.sns.SnsPost

class IndexedItemKey(
    val key: (Int, SnsPost) -> Any,
    val items: List<SnsPost>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
