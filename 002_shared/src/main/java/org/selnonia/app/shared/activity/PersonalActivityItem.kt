/*
 * Serializable activity record keyed by id; only id has no default, so omitted fields fall back to
 * their defaults, with activated true.
 */
package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

@Serializable
data class PersonalActivityItem(
    val id: Long,
    val title: String = "",
    val about: String? = null,
    val how: String? = null,
    val required: Boolean = false,
    val activated: Boolean = true
)
