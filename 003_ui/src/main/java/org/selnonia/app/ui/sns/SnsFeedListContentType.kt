package org.selnonia.app.ui.sns

import org.selnonia.app.shared.sns.SnsPost

/**
 * Reads items[index] so an out-of-range index still throws, though the result is always null.
 */
internal class SnsFeedListContentType(
    private val items: List<SnsPost>,
) : (Int) -> Any? {
    // Every item shares the default (null) content type.
    override fun invoke(index: Int): Any? = items[index].let { _ -> null }
}
