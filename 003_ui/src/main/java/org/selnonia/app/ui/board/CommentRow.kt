/*
 * Renders one board comment as a header row (author, timestamp, action buttons, overflow menu)
 * above a line of body text. The only state it keeps is a local flag for whether the menu is open.
 * Every action goes to a callback supplied by the caller. Which controls appear depends on three
 * things: whether the comment has a placeholder, whether it is the viewer's own, and its deleted,
 * hidden and blocked flags.
 */
package org.selnonia.app.ui.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.selnonia.app.shared.board.BoardComment
import org.selnonia.app.ui.common.DisplayTime

/**
 * Compact padding for the header text buttons, with no vertical padding so they don't make the row
 * taller than its labels.
 */
private val SmallButton = PaddingValues(horizontal = 6.dp, vertical = 0.dp)

/**
 * One comment on the board. Report / block / unblock live in the overflow menu; comments that
 * carry a placeholder show it in place of their content (with an unblock action when blocked).
 */
@Composable
fun CommentRow(
    comment: BoardComment,
    mine: Boolean,
    onReport: () -> Unit,
    onBlock: () -> Unit,
    onUnblock: () -> Unit,
    /** Reply to this comment (no reply button when null or on placeholders). */
    onReply: (() -> Unit)?,
    /** Delete this comment (only offered for your own comments). */
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered per row, so opening one comment's menu leaves the other rows' menus closed, and
    // the flag survives recomposition.
    var menuOpen by remember { mutableStateOf(false) }
    // Null when the comment has no account. That disables moderation below, and the author name
    // falls back to an empty string. In the check below, a comment that is both hidden and blocked
    // still passes because blocked is true, while one that is hidden but not blocked fails.
    val authorId = comment.account?.id
    // Don't offer report/block against yourself, on deleted comments or on hidden ones.
    // Blocked placeholders still offer "unblock".
    val canModerate = !comment.deleted &&
        authorId != null &&
        !mine &&
        (comment.blocked || !comment.hidden)

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = comment.account?.username ?: "",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
            )
            // Weight 1f gives the timestamp all leftover width, which pushes the buttons and the
            // menu to the end of the row.
            Text(
                text = DisplayTime.full(comment.createdAt),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.weight(1f),
            )
            // Reply and delete are both suppressed on placeholders, even for the viewer's own
            // comment or when a reply callback is given.
            if (comment.placeholder == null) {
                if (onReply != null) {
                    TextButton(onClick = onReply, contentPadding = SmallButton) { Text("답글") }
                }
                if (mine) {
                    TextButton(onClick = onDelete, contentPadding = SmallButton) { Text("삭제") }
                }
            }
            // Independent of the placeholder check, so a blocked placeholder still gets the menu.
            if (canModerate) {
                // The Box anchors the dropdown to the icon button's position.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { menuOpen = true }, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Default.MoreVert, contentDescription = null)
                    }
                    // Each item clears the open flag before it calls its callback, so the menu is
                    // already closing when the action runs.
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // A blocked comment only offers unblock; any other comment offers report
                        // and block instead.
                        if (comment.blocked) {
                            DropdownMenuItem(
                                text = { Text("차단 해제") },
                                onClick = { menuOpen = false; onUnblock() },
                            )
                        } else {
                            DropdownMenuItem(
                                text = { Text("신고하기") },
                                onClick = { menuOpen = false; onReport() },
                            )
                            DropdownMenuItem(
                                text = { Text("차단하기") },
                                onClick = { menuOpen = false; onBlock() },
                            )
                        }
                    }
                }
            }
        }
        // When there is a placeholder, it replaces the content entirely and is drawn in the muted
        // variant colour, so it doesn't read as something the author wrote.
        Text(
            text = comment.placeholder ?: comment.content,
            style = MaterialTheme.typography.bodyMedium,
            color = if (comment.placeholder != null) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.onSurface
            },
        )
    }
}
