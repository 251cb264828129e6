/*
 * Reloads a board list from page one into state owned by the caller. It clears the old error and
 * sets loading for the duration of the requests.
 */
package org.selnonia.app.ui.board

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.board.BoardPermission
import org.selnonia.app.shared.board.BoardSummary
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/** 권한을 다시 읽고 글 목록을 첫 페이지부터 다시 불러온다(BoardListScreen의 reload와 같은 순서). */
internal suspend fun reload(
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    model: AppModel,
    key: String,
    permission: MutableState<BoardPermission?>,
    posts: MutableState<List<BoardSummary>>,
    keyword: MutableState<String>,
    page: MutableIntState,
    total: MutableLongState,
) {
    // Cleared first, so an old error never shows beside fresh results.
    error.value = null
    loading.value = true
    runCatching {
        val granted = model.boards.permission(key)
        permission.value = granted
        // Without read access the list is emptied, while page and total keep their old values.
        if (!granted.read) {
            posts.value = emptyList()
            return@runCatching
        }
        val result = model.boards.list(key, 1, PAGE_SIZE, keyword.value)
        // page and total are written only after the list request succeeds, so a failure leaves
        // them unchanged.
        page.intValue = 1
        posts.value = result.list
        total.longValue = result.total
    }.onFailure { e ->
        e.rethrowIfCancelled()
        error.value = e.userMessage()
    }
    // Also reached after an ordinary failure.
    loading.value = false
}
