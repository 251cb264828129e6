package org.selnonia.app.shared.rich

/** A horizontal rule. */
data object RichRule : RichBlock
