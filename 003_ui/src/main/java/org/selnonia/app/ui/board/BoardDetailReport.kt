package org.selnonia.app.ui.board

import org.selnonia.app.shared.safety.ReportReason
import org.selnonia.app.ui.AppModel

/** Report the post. */
suspend fun boardDetailReport(
    model: AppModel,
    id: Long,
    reason: ReportReason,
    detail: String?,
) = model.boards.report("POST", id, reason, detail)
