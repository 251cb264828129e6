package org.selnonia.app.ui.sns

import org.selnonia.app.shared.sns.SnsPost
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.SafetyActions

/**
 * reload is a suspend function, so it must be called from a coroutine.
 */
class SnsPostActions(
    val safety: SafetyActions,
    val reload: suspend () -> Unit,
    private val model: AppModel,
) {
    /** 재게시(다시 누르면 취소). 받아들여지면 목록을 다시 받는다. */
    fun repost(post: SnsPost) = safety.run(action = { model.sns.repost(post.id) }, reloadIfAccepted = reload)

    /** 글 신고. 대상은 "POST" 와 글 id. */
    fun report(post: SnsPost) = safety.report("글 신고하기") { reason, detail ->
        model.sns.report("POST", post.id, reason, detail)
    }
}
