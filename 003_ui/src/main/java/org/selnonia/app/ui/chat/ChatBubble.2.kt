package org.selnonia.app.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp

// 삭제된 메시지 자리에 보이는 기울임꼴 안내 문구
internal val deletedMessageText: @Composable () -> Unit = {
    Text(
        text = "삭제된 메시지",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontStyle = FontStyle.Italic
    )
}

// Bubble 내부 메뉴 아이콘
internal val moreVertIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.MoreVert,
        contentDescription = "메시지 메뉴",
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

// 신고 메뉴 항목 문구
internal val reportText: @Composable () -> Unit = {
    Text("신고하기")
}
