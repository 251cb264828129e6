/*
 * Replaces the state's list with a fresh copy lacking one position, so anything reading the state
 * sees a new value.
 */
package org.selnonia.app.ui.activity

import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.file.UploadedFile

/** Removes the uploaded file at [index] from [uploaded]. */
internal class RemoveUploadedFile(
    private val uploaded: MutableState<List<UploadedFile>>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // An index outside the list matches no element, so the same contents are written back.
        uploaded.value = uploaded.value.filterIndexed { i, _ -> i != index }
    }
}
