/*
 * Draws a full-width, fixed-height dark tile with a centred play icon and an optional status line,
 * and hands the tapped URL to the Compose URI handler.
 */
package org.selnonia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 라이트/다크 모두에서 어둡게 깔리는 재생 타일. 탭하면 영상 URL을 연다.
 *
 * [processing]이면 "재생용으로 바꾸는 중" 안내를 보여 주고, [url]이 null이면 탭이 꺼진다.
 */
@Composable
fun VideoTile(
    url: String?,
    modifier: Modifier = Modifier,
    processing: Boolean = false,
    height: Dp = 180.dp,
) {
    val uri = LocalUriHandler.current
    // The lambda is rebuilt only when url or the handler changes; it does nothing for a null url,
    // and runCatching drops any exception openUri throws, so a link that cannot be opened leaves
    // the tile silent.
    val onClick: () -> Unit = remember(url, uri) { { if (url != null) runCatching { uri.openUri(url) } } }

    // Clip comes before background and clickable so both the fill and the touch ripple follow the
    // 10 dp rounded corners.
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.Black.copy(alpha = 0.8f))
            .clickable(enabled = url != null, onClick = onClick),
    ) {
        // The icon is always shown and carries the screen-reader label.
        Icon(
            Icons.Filled.PlayArrow,
            contentDescription = "영상 재생",
            tint = Color.White,
            modifier = Modifier.size(44.dp),
        )
        // With processing true the text sits 6 dp below the icon, and the pair stays vertically
        // centred.
        if (processing) {
            Text(
                "재생용으로 바꾸는 중",
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
