/*
 * Renders one subscription as a column of lines. A header shows the title and a status pill,
 * followed by the plan name, date range, status note and reserved next plan, each only when its
 * data exists.
 */
package org.selnonia.app.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.selnonia.app.shared.dashboard.SubscriptionInfo
import org.selnonia.app.ui.common.Pill

/** "2026-07-14…" → "2026.07.14". 10자보다 짧으면 null. */
private fun day(iso: String?): String? = iso?.takeIf { it.length >= 10 }?.take(10)?.replace('-', '.')

/** 구독 한 줄: 이름과 상태, 이용 기간, 상태 안내, 예약된 다음 플랜. */
@Composable
fun SubscriptionRow(s: SubscriptionInfo) {
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The title falls back from the subscription name, to the plan name, to a fixed label.
            Text(s.name ?: s.membershipPlan?.name ?: "구독", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            if (s.statusLabel.isNotEmpty()) {
                // Only the exact status string ACTIVE gets the primary color; every other status
                // uses the secondary color.
                Pill(s.statusLabel, if (s.status == "ACTIVE") MaterialTheme.colorScheme.primary else secondary)
            }
        }
        // The plan name is shown on its own line only when the title is the subscription's name.
        if (s.name != null) s.membershipPlan?.name?.takeIf { it != s.name }?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = secondary) }
        // day keeps the first ten characters and swaps hyphens for dots, so 2026-07-14T09:00
        // becomes 2026.07.14. Null or shorter input gives null.
        val start = day(s.startDate)
        val end = day(s.endDate)
        // If only one end is known, the range still prints with that side blank, e.g. "2026.07.14
        // ~ ".
        if (start != null || end != null) {
            Text("${start.orEmpty()} ~ ${end.orEmpty()}", style = MaterialTheme.typography.bodySmall, color = secondary)
        }
        s.statusNote?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = secondary) }
        // This line appears only when the reservation has a plan name. The start-date suffix is
        // added only if day can format the reservation's start date.
        s.reservation?.membershipPlan?.name?.let { plan ->
            val from = day(s.reservation?.startDate)?.let { " · ${it}부터" }.orEmpty()
            Text("다음 플랜: $plan$from", style = MaterialTheme.typography.bodySmall, color = secondary)
        }
    }
}
