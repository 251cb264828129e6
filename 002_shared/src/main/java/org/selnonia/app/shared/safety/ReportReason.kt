package org.selnonia.app.shared.safety

/**
 * Reasons a report can be submitted for. [ILLEGAL_FILMING] is the urgent reason.
 */
enum class ReportReason(val label: String) {
    /**
     * Constant names are sent as the report reason, so renaming one changes the sent value.
     */
    SPAM("스팸·광고"),
    ABUSE("욕설·괴롭힘·혐오"),
    ILLEGAL_FILMING("불법촬영물(긴급)"),
    PRIVACY("개인정보 노출"),
    OTHER("기타"),
    ;

    /** True only for the urgent reason. */
    val urgent: Boolean get() = this == ILLEGAL_FILMING

    companion object {
        val choices: List<ReportReason> = entries.toList()
    }
}
