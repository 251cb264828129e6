/*
 * Serializable 30-day tallies plus an optional pass rate and a streak; every field has a default,
 * so input missing any field still decodes.
 */
package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

@Serializable
data class GuideStats(
    val days30: Int = 0,
    val passed30: Int = 0,
    val failed30: Int = 0,
    val passRate30: Double? = null,
    val streak: Int = 0,
)
