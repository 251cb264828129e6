package org.selnonia.app.ui.board

import org.selnonia.app.ui.AppModel

/**
 * Passes every argument to reload unchanged and in the same order. Being private, it can only be
 * called from this file.
 */
private suspend fun reloadBoardList4C(
    error: androidx.compose.runtime.MutableState<String?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    model: AppModel,
    key: String,
    permission: androidx.compose.runtime.MutableState<org.selnonia.app.shared.board.BoardPermission?>,
    posts: androidx.compose.runtime.MutableState<List<org.selnonia.app.shared.board.BoardSummary>>,
    keyword: androidx.compose.runtime.MutableState<String>,
    page: androidx.compose.runtime.MutableIntState,
    total: androidx.compose.runtime.MutableLongState,
) = reload(error, loading, model, key, permission, posts, keyword, page, total)
