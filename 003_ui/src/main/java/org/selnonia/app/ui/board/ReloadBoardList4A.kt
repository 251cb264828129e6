/*
 * Suspends while passing all nine arguments, unchanged and in order, straight to reload and
 * returning its result.
 */
package org.selnonia.app.ui.board

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.board.BoardPermission
import org.selnonia.app.shared.board.BoardSummary
import org.selnonia.app.ui.AppModel

/**
 * The state holders are handed over as the same objects, so whatever reload stores in them is seen
 * by everyone reading them.
 */
private suspend fun reloadBoardList4A(
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    model: AppModel,
    key: String,
    permission: MutableState<BoardPermission?>,
    posts: MutableState<List<BoardSummary>>,
    keyword: MutableState<String>,
    page: MutableIntState,
    total: MutableLongState,
) = reload(error, loading, model, key, permission, posts, keyword, page, total)
