/*
 * Serializable per-board permission flags, false by default, plus an optional restriction.
 */
package org.selnonia.app.shared.board

import kotlinx.serialization.Serializable

@Serializable
data class BoardPermission(
    val create: Boolean = false,
    val read: Boolean = false,
    val update: Boolean = false,
    val delete: Boolean = false,
    val manage: Boolean = false,
    val restriction: BoardRestriction? = null,
) {
    /**
     * A null restriction or an inactive one yields false.
     */
    val restricted: Boolean get() = restriction?.active == true
}
