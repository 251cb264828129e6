package org.selnonia.app.shared.safety

import kotlinx.serialization.Serializable

/**
 * Report request body (targetType + targetId + reason + optional detail).
 *
 * Static `of(...)` builder keeps construction + body shaping centralised (testable):
 * `detail` is trimmed, clamped to [DETAIL_MAX] and sent `null` when blank, and the
 * enum reason travels as its name.
 */
@Serializable
data class ReportBody(
    val targetType: String,
    val targetId: Long,
    val reason: String,
    val detail: String? = null,
) {
    companion object {
        const val DETAIL_MAX = 500

        fun of(
            targetType: String,
            targetId: Long,
            reason: ReportReason,
            detail: String?,
        ): ReportBody {
            // Trimming before clamping keeps padding from eating the 500-char budget;
            // whitespace-only detail ends empty and is sent null, e.g. "  " → null, 600 chars →
            // first 500.
            val trimmed = detail?.trim()?.take(DETAIL_MAX)?.ifEmpty { null }
            return ReportBody(
                targetType = targetType,
                targetId = targetId,
                reason = reason.name,
                detail = trimmed,
            )
        }
    }
}
