/*
 * Plain data for a confirmation prompt, whose non-suspending action starts the work.
 */
package org.selnonia.app.ui.common

class SafetyConfirm(
    val title: String,
    val message: String?,
    val button: String,
    val action: () -> Unit,
)
