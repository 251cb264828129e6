/*
 * Turns an (index, post) key function into an index-only lookup over items.
 */
package org.selnonia.app.ui.sns

import org.selnonia.app.shared.sns.SnsPost

internal class SnsFeedListItemKey(
    private val key: (Int, SnsPost) -> Any?,
    private val items: List<SnsPost>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
