/*
 * Shows an overflow button that opens a dropdown of safety actions for one post. Each item closes
 * the menu before handing its work to actions.safety. Reporting goes through a report flow, muting
 * runs at once, and blocking first asks for confirmation.
 */
package org.selnonia.app.ui.sns

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.selnonia.app.shared.sns.SnsAuthor
import org.selnonia.app.shared.sns.SnsPost
import org.selnonia.app.ui.AppModel

/**
 * 글 액션 메뉴(⋯). 신고하기 / 이 회원 글 안 보기 / 차단하기(운영진이 아닌 회원만).
 */
@Composable
fun SnsPostMenu(
    model: AppModel,
    post: SnsPost,
    author: SnsAuthor,
    actions: SnsPostActions,
) {
    // Open state is remembered per menu instance, so each post's menu opens and closes on its own.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.MoreVert, contentDescription = "글 메뉴", modifier = Modifier.size(18.dp))
        }
        // Dismissing by tapping outside resets the same flag that every item also clears before
        // acting.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The report flow gets a submit callback rather than a finished report. When the
            // callback receives a reason and detail, it sends them with the "POST" type and this
            // post's id. Unlike the other items, no reload is passed here.
            DropdownMenuItem(text = { Text("신고하기") }, onClick = {
                expanded = false
                actions.safety.report(title = "글 신고하기", submit = { reason, detail ->
                    model.sns.report("POST", post.id, reason, detail)
                })
            })
            // Muting passes the author's account id with no confirmation step, and hands
            // actions.reload over as reloadIfAccepted.
            DropdownMenuItem(text = { Text("이 회원 글 안 보기") }, onClick = {
                expanded = false
                actions.safety.run(
                    status = "뮤트했어요. 이 회원의 글이 내 피드에 보이지 않아요.",
                    action = { model.sns.mute(author.accountId) },
                    reloadIfAccepted = actions.reload,
                )
            })
            // Blocking passes through a confirm dialog that names the author before
            // model.sns.block runs.
            if (!author.staff) {
                DropdownMenuItem(text = { Text("차단하기") }, onClick = {
                    expanded = false
                    actions.safety.confirm(
                        title = "${author.name}님을 차단할까요?",
                        body = "서로 팔로우가 끊기고 서로의 글이 보이지 않아요. 마이페이지 > 차단한 " +
                            "회원에서 풀 수 있어요.",
                        confirmLabel = "차단하기",
                        status = "차단했어요.",
                        action = { model.sns.block(author.accountId) },
                        reloadIfAccepted = actions.reload,
                    )
                })
            }
        }
    }
}
