package org.selnonia.app.shared.rich

/** A paragraph: inline content plus optional alignment. */
data class RichParagraph(val spans: List<RichSpan>, val align: String? = null) : RichBlock
