/*
 * Shows the fixed staff label as a Pill in the primary color.
 */
package org.selnonia.app.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** 운영진 표시. */
@Composable
fun StaffBadge() {
    Pill("운영진", MaterialTheme.colorScheme.primary)
}
