/*
 * Wraps the board detail block handler as a (Long, String) -> Unit callback. It captures the same
 * safety actions, model, key, id and five screen states that loadBoardDetailScreen fills, so the
 * forwarded call can read and update the states that the loader populated.
 */
package org.selnonia.app.ui.board

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.board.BoardComment
import org.selnonia.app.shared.board.BoardDetail
import org.selnonia.app.shared.board.BoardPermission
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.SafetyActions

/** Block an author. */
class BoardDetailBlockAction2(
    private val safety: SafetyActions,
    private val model: AppModel,
    private val key: String,
    private val id: Long,
    private val permission: MutableState<BoardPermission?>,
    private val missing: MutableState<Boolean>,
    private val post: MutableState<BoardDetail?>,
    private val comments: MutableState<List<BoardComment>>,
    private val commentTotal: MutableLongState,
) : (Long, String) -> Unit {
    override fun invoke(userId: Long, displayName: String) {
        // Each call forwards every captured value unchanged, with the caller's userId and
        // displayName appended last. Two calls therefore differ only in those two arguments.
        boardDetailBlock(safety, model, key, id, permission, missing, post, comments, commentTotal, userId, displayName)
    }
}
