/*
 * Serializable proof payload: optional text plus uploads, which default to an empty list.
 */
package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

@Serializable
data class ProofBody(
    val text: String? = null,
    val uploads: List<ProofUploadBody> = emptyList(),
)
