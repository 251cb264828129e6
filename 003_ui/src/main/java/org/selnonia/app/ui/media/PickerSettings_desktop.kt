/*
 * Builds the desktop picker's file filter from the media extension sets.
 */
package org.selnonia.app.ui.media

import io.github.vinceglb.filekit.dialogs.FileKitDialogSettings
import io.github.vinceglb.filekit.dialogs.FileKitType

internal val HEIC = setOf("heic", "heif")

internal actual fun pickerType(videos: Boolean): FileKitType {
    val images =
        if (videos) PickedMedia.IMAGE.filterNot { it in HEIC && !PhotoLocation.canConvertHeic() }.toSet() else PickedMedia.SNS_IMAGE
    return FileKitType.File(if (videos) images + PickedMedia.VIDEO else images)
}

internal actual fun pickerSettings(title: String): FileKitDialogSettings = FileKitDialogSettings(title)
