/*
 * Draws one row of the AI chat list, showing the chat's title and last update time. Tapping the
 * row opens the chat through OpenChatAction. The trash button does not delete anything itself; it
 * only passes the request up through onDelete.
 */
package org.selnonia.app.ui.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.selnonia.app.shared.ai.AiChat
import org.selnonia.app.ui.common.DisplayTime
import org.selnonia.app.ui.main.Route

/** 대화 목록 한 줄 — 누르면 대화를 열고, 휴지통은 삭제 확인을 띄운다. */
@Composable
fun AiChatItem(index: Int, chat: AiChat, onOpen: (Route) -> Unit, onDelete: () -> Unit) {
    // index decides the divider: every row after the first gets a divider above it, so separators
    // appear only between rows.
    Column(Modifier.fillMaxWidth()) {
        // 첫 줄 위에는 구분선을 긋지 않는다.
        if (index > 0) HorizontalDivider()
        // The clickable covers the whole row, but the delete IconButton handles its own tap, so
        // pressing the trash does not also open the chat.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = OpenChatAction(onOpen, chat)).padding(start = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all the width left beside the button. A long title stays
            // on one line and ends with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(chat.displayTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    DisplayTime.full(chat.updatedAt),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Delete, contentDescription = "삭제", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
