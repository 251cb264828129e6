/*
 * Holds one serializable page of posts and a cursor; missing fields decode to an empty list and
 * null.
 */
package org.selnonia.app.shared.sns

import kotlinx.serialization.Serializable

@Serializable
data class SnsPostPage(
    val items: List<SnsPost> = emptyList(),
    val nextCursor: Long? = null,
)
