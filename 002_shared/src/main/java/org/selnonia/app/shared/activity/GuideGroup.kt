/*
 * Holds a serializable group of guide activities with an optional id, title, description and type.
 */
package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing a field still decodes, and absent activities
 * become an empty list.
 */
@Serializable
data class GuideGroup(
    val id: Long? = null,
    val title: String? = null,
    val description: String? = null,
    val activityType: String? = null,
    val activities: List<GuideActivity> = emptyList(),
)
