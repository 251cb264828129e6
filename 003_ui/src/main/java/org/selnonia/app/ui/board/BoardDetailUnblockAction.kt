/*
 * Adapts the board detail unblock handler to the (Long, String) -> Unit function type, so an
 * instance can be passed wherever a two-argument callback is expected. The services, the post key
 * and id, and the screen states are fixed at construction, and each call supplies only a user ID
 * and display name.
 */
package org.selnonia.app.ui.board

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.board.BoardComment
import org.selnonia.app.shared.board.BoardDetail
import org.selnonia.app.shared.board.BoardPermission
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.SafetyActions

/** Unblock an author. */
class BoardDetailUnblockAction(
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
        // The state holders are forwarded by reference, so any value that boardDetailUnblock sets
        // on them is seen by every reader of those states.
        boardDetailUnblock(safety, model, key, id, permission, missing, post, comments, commentTotal, userId, displayName)
    }
}
