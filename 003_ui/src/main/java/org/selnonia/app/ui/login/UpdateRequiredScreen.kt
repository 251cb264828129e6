/*
 * Shows a centred, full-screen Material 3 message of an icon, a title, an explanation and one
 * button that opens the given URL.
 */
package org.selnonia.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * 업데이트가 필요할 때 보여 주는 차단 화면. 버튼을 누르면 `updateUrl` 을 연다.
 * 열기에 실패해도 예외는 무시한다.
 */
@Composable
fun UpdateRequiredScreen(updateUrl: String) {
    // Captured during composition because the click lambda runs outside composition and cannot
    // read the composition local itself.
    val uriHandler = LocalUriHandler.current
    Surface(modifier = Modifier.fillMaxSize()) {
        // Puts 18 dp between children and centres the whole group vertically inside the 32 dp
        // padding.
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null description lets accessibility services skip the icon; the title carries the
            // meaning.
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text("업데이트가 필요해요", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(
                text = "새 버전이 나왔어요.\n새 버전으로 업데이트한 뒤 다시 열어 주세요.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // A failed openUri, such as when nothing can handle the URL, leaves the screen
            // unchanged and shows no message.
            Button(onClick = { runCatching { uriHandler.openUri(updateUrl) } }) {
                Text("업데이트")
            }
        }
    }
}
