/*
 * Draws one chat message as a Compose row. System messages become a centered pill and return
 * early. Every other message gets a bubble column with a metadata column beside it: on the left
 * for the user's own messages and on the right for others. Others' messages also get a report menu
 * when a callback is supplied. Content picks between a deleted placeholder and the reply preview,
 * attachment tiles and text bubble, and Bubble supplies the shared rounded background.
 */
package org.selnonia.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.selnonia.app.shared.chat.ChatMessage
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.activity.Warning
import org.selnonia.app.ui.common.DisplayTime
import org.selnonia.app.ui.common.RemoteImageTile
import org.selnonia.app.ui.common.StaffBadge
import org.selnonia.app.ui.common.VideoTile

/**
 * mine flips the side padding, the alignment and where Meta sits; a null onReport hides the report
 * menu entirely.
 */
@Composable
fun ChatBubble(
    model: AppModel,
    message: ChatMessage,
    mine: Boolean,
    deleted: Boolean,
    unread: Int,
    showSender: Boolean,
    onReport: (() -> Unit)?,
) {
    // System messages ignore mine, deleted, unread, sender and onReport; a null content shows as
    // an empty pill.
    if (message.isSystem) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(
                message.content.orEmpty(),
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        return
    }

    // The 40dp inset goes on the side away from the sender, so a bubble never spans the full row
    // width.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = if (mine) 40.dp else 0.dp, end = if (mine) 0.dp else 40.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(6.dp, if (mine) Alignment.End else Alignment.Start),
    ) {
        if (mine) Meta(message, unread, Alignment.End)

        // Weight with fill = false lets the column shrink to its content but take no more than the
        // space left, capped at 480dp, so Meta stays visible beside long text.
        Column(
            modifier = Modifier.weight(1f, fill = false).widthIn(max = 480.dp),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The staff badge can appear without the name: a staff message with showSender false
            // still shows the badge alone.
            if (!mine && (showSender || message.senderStaff)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (showSender) Text(message.senderName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                    if (message.senderStaff) StaffBadge()
                }
            }

            Content(model, message, mine, deleted)
        }

        if (!mine) {
            Meta(message, unread, Alignment.Start)
            onReport?.let { ReportMenu(onReport = it) }
        }
    }
}

@Composable
private fun Content(model: AppModel, message: ChatMessage, mine: Boolean, deleted: Boolean) {
    // A deleted message hides its reply preview, attachments and text behind one placeholder
    // bubble.
    if (deleted) {
        Bubble(mine) { Text("🚫 삭제된 메시지입니다.") }
        return
    }
    val uriHandler = LocalUriHandler.current

    // The reply preview sits above the bubble; a deleted original shows neither its sender nor its
    // preview text.
    message.replyTo?.let { reply ->
        Text(
            if (reply.deleted) "볼 수 없는 메시지에 답장" else "${reply.senderName}: ${reply.preview.orEmpty()}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 2,
        )
    }

    // Video is tested before image, so a file flagged as both renders as a video tile. Other files
    // link to downloadUrl, or to fileUrl when that is null, and get no button when model.url
    // returns null; runCatching drops any failure thrown by openUri.
    message.attachments.forEach { file ->
        when {
            file.isVideo -> VideoTile(model.url(file.fileUrl), modifier = Modifier.width(220.dp), processing = file.processing)
            file.isImage -> RemoteImageTile(model.url(file.fileUrl), modifier = Modifier.width(220.dp))
            else -> model.url(file.downloadUrl ?: file.fileUrl)?.let { url ->
                TextButton(onClick = { runCatching { uriHandler.openUri(url) } }) { Text(file.fileName) }
            }
        }
    }

    // The text shows when it is non-empty and either the type is "TEXT" or there are no
    // attachments. For example, a non-"TEXT" message with one attachment hides its caption, but
    // the same message with no attachments shows it.
    message.content?.takeIf { it.isNotEmpty() && (message.type == "TEXT" || message.attachments.isEmpty()) }?.let { text ->
        Bubble(mine) { SelectionContainer { Text(text) } }
    }
}

@Composable
private fun Bubble(mine: Boolean, content: @Composable () -> Unit) {
    // Own bubbles use a faint primary tint and others a fainter onSurface tint, both kept
    // translucent over the background.
    val fill = if (mine) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
    Box(
        modifier = Modifier
            .background(fill, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

@Composable
private fun Meta(message: ChatMessage, unread: Int, alignment: Alignment.Horizontal) {
    Column(verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = alignment) {
        // The unread count appears only when it is above zero, so zero or negative values show
        // nothing.
        if (unread > 0) Text("$unread", color = Warning, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
        // The edited label depends only on editedAt being non-null.
        if (message.editedAt != null) Text("수정됨", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Text(DisplayTime.short(message.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun ReportMenu(onReport: () -> Unit) {
    // Each menu instance keeps its own open flag, which resets to closed when it leaves
    // composition.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }, modifier = Modifier.size(24.dp)) {
            Text("⋯", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            // The menu is closed before onReport runs, so it does not stay open while the report
            // is handled.
            DropdownMenuItem(text = { Text("신고") }, onClick = { open = false; onReport() })
        }
    }
}

// 삭제된 메시지 자리에 보이는 기울임꼴 안내 문구
internal val deletedMessageText: @Composable () -> Unit = {
    Text(
        text = "삭제된 메시지",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontStyle = FontStyle.Italic
    )
}

// Bubble 내부 메뉴 아이콘
internal val moreVertIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.MoreVert,
        contentDescription = "메시지 메뉴",
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

// 신고 메뉴 항목 문구
internal val reportText: @Composable () -> Unit = {
    Text("신고하기")
}
