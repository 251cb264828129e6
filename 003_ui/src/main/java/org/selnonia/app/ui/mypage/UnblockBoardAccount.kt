/*
 * Unblocks a board account using only the block entry's account id; errors propagate uncaught.
 */
package org.selnonia.app.ui.mypage

import org.selnonia.app.shared.board.BoardBlock
import org.selnonia.app.ui.AppModel

internal suspend fun unblockBoardAccount(model: AppModel, b: BoardBlock) {
    model.boards.unblock(b.accountId)
}
