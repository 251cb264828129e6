/*
 * Serializable reservation data; every field is optional and defaults to null.
 */
package org.selnonia.app.shared.dashboard

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionReservation(
    val startDate: String? = null,
    val status: String? = null,
    val membershipPlan: PlanRef? = null,
)
