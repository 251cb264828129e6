/*
 * Serializable body carrying an optional challenge string, which decodes to null when absent.
 */
package org.selnonia.app.shared.appattest

import kotlinx.serialization.Serializable

@Serializable
public data class AppAttestChallengeBody(
    val challenge: String? = null,
)
