/*
 * Loads an image from a URL with Coil and shows it at full width with rounded corners. It
 * substitutes a 16:9 panel with a spinner while loading, or a broken-image icon when loading
 * fails. Both panels use the theme's surface-variant colour and centre their content.
 */
package org.selnonia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage

// URL の画像を幅いっぱいに角丸で表示する。読み込み中と失敗時は代わりの表示を出す。
@Composable
fun RemoteImage(url: String, description: String?, modifier: Modifier = Modifier) {
    // `SubcomposeAsyncImage` composes the `loading` and `error` slots in place of the image while
    // it is in those states. `FillWidth` scales the image to the width, and its height follows the
    // image's aspect ratio.
    SubcomposeAsyncImage(
        model = url,
        contentDescription = description ?: "\uc0ac\uc9c4",
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp)),
        contentScale = ContentScale.FillWidth,
        loading = {
            Column(
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                CircularProgressIndicator()
                Spacer(Modifier.height(8.dp))
                Text("画像を読み込み中…", style = MaterialTheme.typography.bodySmall)
            }
        },
        error = {
            Column(
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The icon has no description because the text under it already explains the
                // failure.
                Icon(Icons.Outlined.BrokenImage, contentDescription = null)
                Spacer(Modifier.height(8.dp))
                Text("画像を読み込めません", style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}
