/*
 * Serializable pair of plan and group lists, each empty when absent from decoded input.
 */
package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

@Serializable
data class MyActivityGuide(
    val plans: List<GuidePlan> = emptyList(),
    val groups: List<GuideGroup> = emptyList(),
)
