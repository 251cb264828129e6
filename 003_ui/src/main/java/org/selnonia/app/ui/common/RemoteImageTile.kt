/*
 * Shows a fixed-height, rounded thumbnail that loads a remote image, with a spinner while it
 * loads, and opens an ImageViewerDialog when tapped. A local zoomed flag ties the two together: a
 * tap on the tile sets it, and the dialog's dismiss clears it.
 */
package org.selnonia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage

/**
 * 서버 이미지 썸네일 + 탭 시 전체화면 확대. URL이 없으면 배경 영역만 보인다.
 */
@Composable
fun RemoteImageTile(
    url: String?,
    modifier: Modifier = Modifier,
    fullUrl: String? = null,
    height: Dp = 180.dp,
) {
    // remember keeps the flag across recompositions, and it starts as false again when the tile
    // leaves composition.
    var zoomed by remember { mutableStateOf(false) }
    // The clip comes before background so the fill and the ripple follow the rounded shape; with a
    // null url the tile is not clickable and only the background shows.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(enabled = url != null) { zoomed = true },
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            // Crop fills the whole tile while keeping the aspect ratio and cuts off any overflow.
            SubcomposeAsyncImage(
                model = url,
                contentDescription = "사진",
                modifier = Modifier.fillMaxSize(),
                loading = { CircularProgressIndicator(strokeWidth = 2.dp) },
                contentScale = ContentScale.Crop,
            )
        }
    }
    // The viewer uses fullUrl when given, or else the thumbnail: with fullUrl null and url "a", it
    // gets "a".
    if (zoomed) ImageViewerDialog(url = fullUrl ?: url, onDismiss = { zoomed = false })
}
