/*
 * Serializable wrapper that sends a single text string as an object.
 */
package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

@Serializable
data class ExcuseBody(val text: String)
