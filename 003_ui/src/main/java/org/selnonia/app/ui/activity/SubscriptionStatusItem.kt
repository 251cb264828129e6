/*
 * Provides three fixed notices for subscription states that have no activities to show. All three
 * are drawn by the same private card, so they look the same.
 */
package org.selnonia.app.ui.activity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 구독이 아직 준비 중일 때 오늘 목록 맨 위에 띄우는 안내. */
@Composable
fun PendingStatusItem() = StatusNotice("구독이 이용 준비 중이에요. 준비가 끝나면 활동이 발행돼요.")

/** 구독이 일시정지 중일 때의 안내. 이 동안은 인증과 불참 사유를 낼 수 없다. */
@Composable
fun PausedStatusItem() = StatusNotice("구독이 일시정지 중이에요. 다시 시작되기 전까지는 인증과 불참 사유를 낼 수 없어요.")

/** 이용 중인 구독이 없을 때의 안내. */
@Composable
fun NoSubscriptionItem() = StatusNotice("이용 중인 구독이 없습니다. 구독을 시작하면 오늘 활동이 여기에 보입니다.")

/**
 * Shared card for the notices above: a low surface-container background with full-width text, 16dp
 * padding and the Warning color, so the three notices differ only in their text.
 */
@Composable
private fun StatusNotice(text: String) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
        Text(
            text,
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = Warning,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
