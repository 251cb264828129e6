package org.selnonia.app.shared.rich

/** A rendered block element. */
sealed interface RichBlock
