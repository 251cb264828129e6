/*
 * Draws one post in a board list. The first line holds an optional 공지 pill, the subject and the
 * comment count; the second holds the author, short date, views and likes. Also defines pinned,
 * the red used for pinned markers, which the detail screen reuses.
 */
package org.selnonia.app.ui.board

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.selnonia.app.shared.board.BoardSummary
import org.selnonia.app.ui.common.DisplayTime
import org.selnonia.app.ui.common.Pill

/** 공지(고정 글) 표시와 이용 제한 안내에 쓰는 색. */
val pinned = Color(0xFFE53935)

/** 게시글 목록의 한 줄: 제목, 댓글 수, 작성자·날짜·조회·좋아요. 고정 글은 "공지"로 표시한다. */
@Composable
fun BoardRow(post: BoardSummary, onClick: () -> Unit) {
    // The whole column is a single click target, and its action comes from the caller.
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (post.pinned) Pill("공지", pinned)
            // weight(1f, fill = false) lets the subject shrink and end with an ellipsis only when
            // space runs out. The comment count therefore sits right after a short title instead
            // of at the far edge.
            Text(
                post.subject,
                modifier = Modifier.weight(1f, fill = false),
                fontWeight = if (post.pinned) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // 댓글이 없으면 숫자를 붙이지 않는다.
            if (post.commentCount > 0) Text("[${post.commentCount}]", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }
        // Empty parts are filtered out before joining, so a null username drops the author and its
        // separator. Views and likes always appear, even when they are 0.
        Text(
            listOf(post.accountUsername.orEmpty(), DisplayTime.short(post.createdAt), "조회 ${post.viewCount}", "좋아요 ${post.likeCount}")
                .filter { it.isNotEmpty() }.joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
