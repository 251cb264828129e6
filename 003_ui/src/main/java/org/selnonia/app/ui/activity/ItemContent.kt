/*
 * Draws one thumbnail for a lazy list by looking up the file at the given index and passing it to
 * UploadedThumb with a callback that drops that position from the shared uploaded list.
 */
package org.selnonia.app.ui.activity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.selnonia.app.shared.file.UploadedFile
import org.selnonia.app.ui.AppModel

/** Per-thumbnail content (LazyItemScope + index → Composable). */
class ItemContent(
    private val items: List<UploadedFile>,
    private val model: AppModel,
    private val uploaded: MutableState<List<UploadedFile>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        // Keyed only on index, so the callback removes by position; after an earlier item is
        // removed, this slot's callback targets whatever file now sits there.
        val onRemove = remember(index) { RemoveUploadedFile(uploaded, index) }
        UploadedThumb(model, file, onRemove)
    }
}
