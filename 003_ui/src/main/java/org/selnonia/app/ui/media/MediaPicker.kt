/*
 * Creates a Compose file picker for several photos or videos and wraps each chosen file as
 * PickedMedia before calling onPicked.
 */
package org.selnonia.app.ui.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.compose.rememberFilePickerLauncher

@Composable
internal fun rememberMediaPicker(
    videos: Boolean,
    max: Int,
    title: String,
    onPicked: (List<PickedMedia>) -> Unit,
): () -> Unit {
    val launcher = rememberFilePickerLauncher(
        type = pickerType(videos),
        mode = FileKitMode.Multiple(max.coerceAtLeast(1)),
        dialogSettings = pickerSettings(title),
    ) { picked ->
        if (!picked.isNullOrEmpty()) {
            onPicked(picked.map(::PickedMedia))
        }
    }
    // Keyed on launcher, so the returned lambda stays the same until the launcher changes.
    return remember(launcher) { { launcher.launch() } }
}
