package org.selnonia.app.ui.sns

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.selnonia.app.shared.sns.SnsAuthor
import org.selnonia.app.shared.sns.SnsPost
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.activity.Warning
import org.selnonia.app.ui.common.Avatar
import org.selnonia.app.ui.common.DisplayTime
import org.selnonia.app.ui.common.RemoteImageTile
import org.selnonia.app.ui.common.StaffBadge

/** 글 한 줄: 카드, 좋아요·재게시 줄과 ⋯ 메뉴. 리포스트면 원글을 보인다. */
@Composable
fun SnsPostRow(
    model: AppModel,
    post: SnsPost,
    onLike: () -> Unit,
    actions: SnsPostActions,
    onOpenPost: () -> Unit,
) {
    val shown = post.shown
    PostCard(
        model = model,
        author = shown.author,
        createdAt = shown.createdAt,
        dimmed = shown.hidden,
        footer = {
            if (shown.hidden) Text("(신고 검토로 숨김)", color = Warning)
        },
        badge = if (post.isRepost) "${post.author?.name.orEmpty()}님이 재게시했어요" else null,
        onClick = onOpenPost,
        content = { SnsPostContent(model, shown) },
        actions = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Reporting goes through the menu here, so the action row has no report button.
                Row(Modifier.weight(1f)) {
                    SnsPostActionRow(
                        post = shown,
                        liked = shown.liked,
                        likeEnabled = !shown.hidden,
                        repostEnabled = !shown.hidden,
                        onToggleLike = onLike,
                        onRepost = { actions.repost(shown) },
                        onReport = null,
                    )
                }
                // 내 글에는 신고·차단 메뉴가 없다.
                val author = shown.author
                if (author != null && !shown.mine) SnsPostMenu(model, shown, author, actions)
            }
        },
    )
}

/** 글 카드 틀: 재게시 표시, 작성자·시각, 본문, 아래 안내, 액션 줄. 숨김 글은 흐리게 보인다. */
@Composable
fun PostCard(
    model: AppModel,
    author: SnsAuthor?,
    createdAt: String?,
    dimmed: Boolean,
    footer: @Composable () -> Unit,
    badge: String?,
    onClick: () -> Unit,
    actions: @Composable () -> Unit,
    onAuthor: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().alpha(if (dimmed) 0.6f else 1f),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            badge?.let {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(Icons.Filled.Repeat, contentDescription = null, modifier = Modifier.size(14.dp), tint = secondary)
                    Text(it, style = MaterialTheme.typography.labelMedium, color = secondary)
                }
            }
            // 작성자를 누르면 프로필로 간다(onAuthor가 있을 때만).
            Row(
                modifier = Modifier.clickable(enabled = onAuthor != null) { onAuthor?.invoke() },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Avatar(model.mediaUrl(author?.avatarUrl), 36.dp)
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(author?.name.orEmpty(), fontWeight = FontWeight.SemiBold)
                        if (author?.staff == true) StaffBadge()
                    }
                    Text(
                        listOfNotNull(author?.handle?.let { "@$it" }, DisplayTime.short(createdAt).ifEmpty { null })
                            .joinToString(" · "),
                        style = MaterialTheme.typography.labelSmall,
                        color = secondary,
                    )
                }
            }
            content()
            footer()
            actions()
        }
    }
}

/** 본문: 답글 대상, 글, 사진. */
@Composable
fun SnsPostContent(model: AppModel, post: SnsPost) {
    if (post.deleted) {
        Text("삭제된 글이에요.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    post.replyToHandle?.let {
        Text("@$it 님에게 답글", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    post.content?.takeIf { it.isNotBlank() }?.let { Text(it) }
    // 사진은 한 줄에 나란히, 누르면 크게 본다.
    if (post.media.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            post.media.forEach { media ->
                RemoteImageTile(model.mediaUrl(media.url), modifier = Modifier.weight(1f), height = 160.dp)
            }
        }
    }
}

/** 좋아요·답글 수·재게시·신고 줄. onReport가 null이면 신고 단추를 두지 않는다. */
@Composable
fun SnsPostActionRow(
    post: SnsPost,
    liked: Boolean,
    likeEnabled: Boolean,
    repostEnabled: Boolean,
    onToggleLike: () -> Unit,
    onRepost: () -> Unit,
    onReport: (() -> Unit)?,
) {
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onToggleLike, enabled = likeEnabled, colors = IconButtonDefaults.iconButtonColors(contentColor = secondary)) {
            Icon(
                if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = if (liked) "좋아요 취소" else "좋아요",
                tint = if (liked) MaterialTheme.colorScheme.error else LocalContentColor.current,
            )
        }
        Text("${post.likeCount}", style = MaterialTheme.typography.labelMedium, color = secondary)
        Spacer(Modifier.width(16.dp))
        Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = "답글", modifier = Modifier.size(20.dp), tint = secondary)
        Spacer(Modifier.width(6.dp))
        Text("${post.replyCount}", style = MaterialTheme.typography.labelMedium, color = secondary)
        Spacer(Modifier.width(8.dp))
        IconButton(onClick = onRepost, enabled = repostEnabled, colors = IconButtonDefaults.iconButtonColors(contentColor = secondary)) {
            Icon(
                Icons.Filled.Repeat,
                contentDescription = if (post.reposted) "재게시 취소" else "재게시",
                tint = if (post.reposted) MaterialTheme.colorScheme.primary else LocalContentColor.current,
            )
        }
        Text("${post.repostCount}", style = MaterialTheme.typography.labelMedium, color = secondary)
        if (onReport != null) {
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onReport) {
                Icon(Icons.Outlined.Flag, contentDescription = "신고하기", tint = secondary)
            }
        }
    }
}
