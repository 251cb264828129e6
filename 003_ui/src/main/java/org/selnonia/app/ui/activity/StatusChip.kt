/*
 * Shows an activity status as a colored pill: the status's tone picks the color and its label
 * gives the text.
 */
package org.selnonia.app.ui.activity

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.selnonia.app.shared.activity.ActivityStatus
import org.selnonia.app.ui.common.Pill

@Composable
fun StatusChip(status: String?, modifier: Modifier = Modifier) {
    // Any tone other than the four listed falls back to the theme's onSurfaceVariant color.
    val color = when (ActivityStatus.tone(status)) {
        "success" -> Color(0xFF2E7D32)
        "info" -> Color(0xFF1E88E5)
        "error" -> Color(0xFFE53935)
        "warning" -> Warning
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Pill(ActivityStatus.label(status), color, modifier)
}

/**
 * Top-level and public, so it can be used outside this chip.
 */
val Warning = Color(0xFFFB8C00)
