package org.selnonia.app.shared.rich

/** A code block; keeps its [text] as is. */
data class RichCode(val text: String) : RichBlock
