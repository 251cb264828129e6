/*
 * Serializable like state: a liked flag and a like count.
 */
package org.selnonia.app.shared.board

import kotlinx.serialization.Serializable

/**
 * Fields missing from input decode as false and zero.
 */
@Serializable
data class LikeResult(
    val liked: Boolean = false,
    val likeCount: Long = 0,
)
