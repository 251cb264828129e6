/*
 * Serializable activity example with all-nullable fields and checks for an AI source and a usable
 * image.
 */
package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

@Serializable
data class ActivityExample(
    val id: Long? = null,
    val kind: String? = null,
    val imageUrl: String? = null,
    val text: String? = null,
    val source: String? = null,
) {
    fun isAi(): Boolean = source == "AI"
    /**
     * An IMAGE kind with a null or blank imageUrl still returns false.
     */
    fun isImage(): Boolean = kind == "IMAGE" && !imageUrl.isNullOrBlank()
}
