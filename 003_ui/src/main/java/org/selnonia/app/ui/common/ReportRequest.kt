package org.selnonia.app.ui.common

import org.selnonia.app.shared.safety.ReportReason

/**
 * 신고 요청 값: 화면 제목과, 사유와 상세 내용을 받아 신고를 보내는 [send].
 */
class ReportRequest(
    val title: String,
    val send: suspend (reason: ReportReason, details: String) -> Unit,

)
