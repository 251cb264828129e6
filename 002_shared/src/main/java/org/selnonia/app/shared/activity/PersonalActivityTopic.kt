/*
 * Serializable topic record; every field has a default, so absent keys decode to these values:
 * allowed false, max 20, no activities.
 */
package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

@Serializable
data class PersonalActivityTopic(
    val allowed: Boolean = false,
    val topicId: Long? = null,
    val title: String? = null,
    val max: Int = 20,
    val activities: List<PersonalActivityItem> = emptyList(),
)
