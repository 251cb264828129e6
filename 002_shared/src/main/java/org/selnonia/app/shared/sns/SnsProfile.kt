/*
 * Holds one social account's profile as a serializable value: text fields, media URLs, counts and
 * flags about how the viewer relates to the account.
 */
package org.selnonia.app.shared.sns

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input that leaves a field out still decodes, and a zero count or
 * false flag can also mean the field was missing.
 */
@Serializable
data class SnsProfile(
    val accountId: Long = 0,
    val handle: String? = null,
    val displayName: String? = null,
    val bio: String? = null,
    val location: String? = null,
    val website: String? = null,
    val avatarUrl: String? = null,
    val headerUrl: String? = null,
    val privateAccount: Boolean = false,
    val postsCount: Long = 0,
    val followersCount: Long = 0,
    val followingCount: Long = 0,
    val staff: Boolean = false,
    val me: Boolean = false,
    val following: String? = null,
    val followsYou: Boolean = false,
    val blocking: Boolean = false,
    val muting: Boolean = false,
    val locked: Boolean = false,
    val suspended: Boolean = false,
) {
    /** The display name unless blank, otherwise the handle prefixed with "@", otherwise empty. */
    val name: String get() = displayName?.takeIf { it.isNotBlank() } ?: handle?.let { "@$it" } ?: ""
}
