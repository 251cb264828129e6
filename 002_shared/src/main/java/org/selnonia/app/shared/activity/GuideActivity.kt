/*
 * Serializable activity record; every field has a default, so decoding succeeds when keys are
 * missing.
 */
package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

@Serializable
data class GuideActivity(
    val id: Long? = null,
    val title: String? = null,
    val description: String? = null,
    val required: Boolean = false,
    val stats: GuideStats? = null,
)
