/*
 * Fixed string constants naming what a report targets, sent as ReportBody's targetType.
 */
package org.selnonia.app.shared.safety

/**
 * Report `targetType` values.
 */
object ReportTarget {
    const val POST = "POST"
    const val COMMENT = "COMMENT"
    const val ACCOUNT = "ACCOUNT"
    const val MESSAGE = "MESSAGE"
}
