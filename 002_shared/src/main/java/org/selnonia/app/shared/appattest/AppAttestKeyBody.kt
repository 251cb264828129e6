/*
 * Serializable body sending a key ID, its attestation and challenge; all three fields are
 * required.
 */
package org.selnonia.app.shared.appattest

import kotlinx.serialization.Serializable

@Serializable
public data class AppAttestKeyBody(
    val keyId: String,
    val attestation: String,
    val challenge: String,
)
