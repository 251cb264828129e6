/*
 * Deletes a board comment, then refreshes the comment list and total through loadComments; a
 * failed delete skips the reload and sets the safety message.
 */
package org.selnonia.app.ui.board

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.board.BoardComment
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.SafetyActions
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/** 댓글 삭제 + 목록/댓글수 다시 읽기. 취소는 그대로 다시 던짐. */
suspend fun deleteCommentAndReload(
    model: AppModel,
    target: BoardComment,
    key: String,
    id: Long,
    comments: MutableState<List<BoardComment>>,
    commentTotal: MutableLongState,
    safety: SafetyActions,
) {
    // The cancellation check runs before the message is set; anything thrown by loadComments is
    // not caught here and reaches the caller.
    runCatching { model.boards.deleteComment(target.id) }
        .onFailure { it.rethrowIfCancelled() }
        .onSuccess { loadComments(model, key, id, comments, commentTotal) }
        .onFailure { safety.message = it.userMessage() }
}
