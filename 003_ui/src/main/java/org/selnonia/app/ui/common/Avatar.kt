/*
 * Draws a circular avatar: with no URL it shows a tinted account icon, otherwise Coil loads the
 * URL into a circle-clipped, cropped image, showing that same icon while loading and on failure.
 */
package org.selnonia.app.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil3.compose.SubcomposeAsyncImage

/**
 * Круглое аватар-изображение. Если [url] отсутствует — рисуется системная иконка-контур
 * аккаунта в нейтральном цвете (как «нет фото»).
 */
@Composable
fun Avatar(url: String?, size: Dp, modifier: Modifier = Modifier) {
    // Shown while the image loads and when loading fails
    val placeholder = @Composable {
        // Sized from a fresh Modifier, since the caller's modifier already applies to the
        // surrounding image.
        Icon(
            imageVector = Icons.Filled.AccountCircle,
            contentDescription = null,
            modifier = Modifier.size(size),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The null case applies the caller's modifier but no circle clip.
    if (url == null) {
        Icon(
            imageVector = Icons.Filled.AccountCircle,
            contentDescription = null,
            modifier = modifier.size(size),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    // Crop scales the image to fill the square before clipping, so non-square images are not
    // letterboxed.
    SubcomposeAsyncImage(
        model = url,
        contentDescription = null,
        modifier = modifier.size(size).clip(CircleShape),
        loading = {
            placeholder()
        },
        error = {
            placeholder()
        },
        contentScale = ContentScale.Crop,
    )
}
