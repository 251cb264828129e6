package org.selnonia.app.shared.rich

/** The whole parsed document: ordered blocks plus the flattened plain text. */
data class RichDocument(val blocks: List<RichBlock>, val plain: String) {
    /**
     * Judged by blocks alone; the plain text is never consulted.
     */
    val isEmpty: Boolean get() = blocks.isEmpty()
}
