package org.selnonia.app.shared.rich

/** An image; [alt] is its optional alternative text. */
data class RichImage(val src: String, val alt: String? = null) : RichBlock
