package org.selnonia.app.ui.sns

import org.selnonia.app.shared.sns.SnsPost

class IndexedItemContentType2(
    val items: List<SnsPost>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is still looked up, so an invalid index fails here.
        items[index]
        // Every item shares the same null content type.
        return null
    }
}
