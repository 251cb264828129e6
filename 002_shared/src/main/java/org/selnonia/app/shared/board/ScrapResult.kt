/*
 * Serializable result holding one scrapped flag, which defaults to false when omitted.
 */
package org.selnonia.app.shared.board

import kotlinx.serialization.Serializable

@Serializable
data class ScrapResult(val scrapped: Boolean = false)
