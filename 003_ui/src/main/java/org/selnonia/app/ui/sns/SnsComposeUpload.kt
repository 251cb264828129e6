/*
 * Uploads picked files one at a time through upload, passing along the shared image, error and
 * progress state, and never more than the media limit allows.
 */
package org.selnonia.app.ui.sns

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.selnonia.app.shared.model.SnsCapabilities
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.media.PickedMedia

internal suspend fun uploadPickedMedia(
    picked: List<PickedMedia>,
    caps: SnsCapabilities,
    images: MutableState<List<Pair<Long, ByteArray>>>,
    error: MutableState<String?>,
    uploading: MutableIntState,
    model: AppModel,
) {
    // The free slots are counted once, before any upload. With maxMedia 4 and 3 existing images,
    // only the first picked file is uploaded. With 4 existing images, nothing is uploaded.
    picked
        .take(caps.maxMedia - images.value.size)
        .forEach { file ->
            upload(error, uploading, model, images, file)
        }
}
