/*
 * Wraps content in a card with the low surface-container color and 16 dp of padding. Children are
 * stacked 4 dp apart in one Column, with an optional header row first.
 */
package org.selnonia.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** 제목(없어도 됨)과 오른쪽 [action]을 단 카드 한 묶음. */
@Composable
fun SectionCard(
    title: String? = null,
    action: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The header row appears only when there is a title or an action.
            if (title != null || action != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title takes weight 1f, so the action is pushed to the right edge. With
                    // only an action, the empty title still fills the row and the action stays
                    // right-aligned.
                    Text(
                        title.orEmpty(),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    action?.invoke()
                }
            }
            // Content runs in the same ColumnScope as the header, so its children follow the
            // header with the same 4 dp spacing.
            content()
        }
    }
}
