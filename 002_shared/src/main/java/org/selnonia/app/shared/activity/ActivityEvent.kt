/*
 * Serializable status-change event; every field defaults to null, so absent keys decode.
 */
package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

@Serializable
data class ActivityEvent(
    val id: Long? = null,
    val fromStatus: String? = null,
    val toStatus: String? = null,
    val actorType: String? = null,
    val actorName: String? = null,
    val reason: String? = null,
    val createdAt: String? = null,
) {
    /**
     * Known actorType codes get fixed labels; anything else shows actorName, or empty if null.
     */
    val actorLabel: String get() = when (actorType) {
        "STAFF" -> "운영진"
        "MEMBER" -> "나"
        "SYSTEM" -> "자동"
        "AI" -> "AI 검토"
        "ITEM" -> "아이템"
        else -> actorName.orEmpty()
    }
}
