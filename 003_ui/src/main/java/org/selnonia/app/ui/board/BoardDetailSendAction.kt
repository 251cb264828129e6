/*
 * Wraps the comment send step as a no-argument callback for the board detail screen. The
 * constructor captures the coroutine scope, the sending flag, the draft, the reply target, the
 * comment list and the total.
 */
package org.selnonia.app.ui.board

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.selnonia.app.shared.board.BoardComment
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.SafetyActions

class BoardDetailSendAction(
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val model: AppModel,
    private val key: String,
    private val id: Long,
    private val draft: MutableState<String>,
    private val replyTo: MutableState<BoardComment?>,
    private val comments: MutableState<List<BoardComment>>,
    private val commentTotal: MutableLongState,
    private val safety: SafetyActions,
) : () -> Unit {
    /**
     * The holders are captured rather than their values, so boardDetailSend sees the draft and
     * reply target as they stand at call time.
     */
    override fun invoke() { boardDetailSend(scope, sending, model, key, id, draft, replyTo, comments, commentTotal, safety) }
}
