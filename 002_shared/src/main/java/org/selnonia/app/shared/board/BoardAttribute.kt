/*
 * Serializable key-value pair; each field defaults to null when absent from the input.
 */
package org.selnonia.app.shared.board

import kotlinx.serialization.Serializable

@Serializable
data class BoardAttribute(val key: String? = null, val value: String? = null)
