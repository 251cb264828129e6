package org.selnonia.app.shared.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as a non-staff account without features.
 */
@Serializable
data class AccountFeatures(
    val staff: Boolean = false,
    val features: List<String> = emptyList(),
    val sns: SnsCapabilities? = null,
    val chat: ChatCapabilities? = null,
    val personalActivity: Boolean = false,
) {
    /** True if this account can use the given feature code. Staff have all. */
    fun has(code: String): Boolean = staff || code in features
}
