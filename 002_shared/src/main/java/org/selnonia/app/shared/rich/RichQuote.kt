package org.selnonia.app.shared.rich

/** A blockquote; carries nested [blocks]. */
data class RichQuote(val blocks: List<RichBlock>) : RichBlock
