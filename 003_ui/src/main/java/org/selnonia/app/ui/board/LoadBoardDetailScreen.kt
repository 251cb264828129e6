package org.selnonia.app.ui.board

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.board.BoardComment
import org.selnonia.app.shared.board.BoardDetail
import org.selnonia.app.shared.board.BoardPermission
import org.selnonia.app.ui.AppModel

/** Load the post and its comments into the given states. */
suspend fun loadBoardDetailScreen(
    model: AppModel,
    key: String,
    id: Long,
    permission: MutableState<BoardPermission?>,
    missing: MutableState<Boolean>,
    post: MutableState<BoardDetail?>,
    comments: MutableState<List<BoardComment>>,
    commentTotal: MutableLongState,
) = boardDetailLoad(model, key, id, permission, missing, post, comments, commentTotal)
