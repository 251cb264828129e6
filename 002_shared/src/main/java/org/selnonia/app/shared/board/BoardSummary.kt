/*
 * Carries one board post's list data as a serializable value.
 */
package org.selnonia.app.shared.board

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding requires it; other absent fields become null, false, zero
 * or empty.
 */
@Serializable
data class BoardSummary(
    val id: Long,
    val categoryKey: String? = null,
    val categoryName: String? = null,
    val subject: String = "",
    val summary: String? = null,
    val pinned: Boolean = false,
    val hidden: Boolean = false,
    val viewCount: Long = 0,
    val commentCount: Long = 0,
    val likeCount: Long = 0,
    val accountUsername: String? = null,
    val createdAt: String? = null
)
