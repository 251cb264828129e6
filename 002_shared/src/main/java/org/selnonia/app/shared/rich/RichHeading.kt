package org.selnonia.app.shared.rich

/** A heading: its level, inline content and optional alignment. */
data class RichHeading(val level: Int, val spans: List<RichSpan>, val align: String? = null) : RichBlock
