/*
 * Reports one board comment with a reason and optional detail text.
 */
package org.selnonia.app.ui.board

import org.selnonia.app.shared.safety.ReportReason
import org.selnonia.app.shared.board.BoardComment
import org.selnonia.app.ui.AppModel

/** 댓글 신고. */
suspend fun reportComment(
    model: AppModel,
    comment: BoardComment,
    reason: ReportReason,
    detail: String?,
) {
    // Errors are not caught here and go up to the caller.
    model.boards.report("COMMENT", comment.id, reason, detail)
}
