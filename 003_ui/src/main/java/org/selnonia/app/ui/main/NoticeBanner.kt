/*
 * Draws a live notice as a rounded, raised card with a bell icon, the notice title and a close
 * button. Tapping the row calls onOpen, while the close button calls onDismiss. The caller
 * supplies both callbacks and the notice, and this code keeps no state of its own.
 */
package org.selnonia.app.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.selnonia.app.shared.socket.InboxNotice
import org.selnonia.app.ui.common.ContentMaxWidth

/**
 * 셸 위에 잠깐 뜨는 실시간 알림 배너. 누르면 [onOpen](연결된 화면으로), X 는 [onDismiss].
 */
@Composable
fun NoticeBanner(notice: InboxNotice, onDismiss: () -> Unit, onOpen: () -> Unit) {
    // The padding comes before widthIn, so the 12dp margin sits outside the width cap. Together,
    // widthIn and fillMaxWidth make the card fill the available width, up to ContentMaxWidth.
    Surface(
        modifier = Modifier.padding(12.dp).widthIn(max = ContentMaxWidth).fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        shadowElevation = 6.dp,
    ) {
        // Because clickable comes before padding, the padded edges also count as part of the tap
        // area for onOpen.
        Row(
            Modifier.clickable(onClick = onOpen).padding(start = 16.dp, top = 4.dp, bottom = 4.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null contentDescription marks the bell as decorative, so screen readers skip it.
            Icon(Icons.Filled.Notifications, contentDescription = null)
            // weight(1f) gives the title all the width left over and pushes the close button to
            // the end. Titles longer than two lines are cut off with an ellipsis.
            Text(
                notice.title,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The IconButton handles its own click, so a tap here calls only onDismiss and does
            // not also fire the row's onOpen.
            IconButton(onClick = onDismiss) { NoticeBannerCloseIcon() }
        }
    }
}

/**
 * "닫기" is the label that screen readers announce for the close button.
 */
@Composable
private fun NoticeBannerCloseIcon() {
    // 배너 닫기 아이콘
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "닫기",
    )
}
