package org.selnonia.app.shared.rich

/** A video reference given by its [src]. */
data class RichVideo(val src: String) : RichBlock
