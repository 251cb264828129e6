/*
 * Serializable activity payload: only title has no default, so about and how default to null and
 * required to false.
 */
package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

@Serializable
data class PersonalActivityBody(
    val title: String,
    val about: String? = null,
    val how: String? = null,
    val required: Boolean = false
)
