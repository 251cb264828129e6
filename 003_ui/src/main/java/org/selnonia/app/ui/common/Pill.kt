/*
 * Draws a short bold label in the given colour on a fully rounded background of the same colour at
 * 14% opacity.
 */
package org.selnonia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ラベル用のピル
@Composable
fun Pill(text: String, color: Color, modifier: Modifier = Modifier) {
    // The caller's modifier is applied before the background and padding, so outer size or margins
    // from the caller sit outside the tinted shape.
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = color,
        modifier = modifier
            .background(color.copy(alpha = 0.14f), CircleShape)
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}
