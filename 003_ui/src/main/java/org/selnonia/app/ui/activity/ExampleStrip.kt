/*
 * Shows an activity's examples as a titled strip: a horizontal row of tappable photo tiles, then
 * quoted text for text examples, with AI-made items flagged at each level. Tapping a tile stores
 * that example in local state, which opens a full-size image dialog until it is dismissed.
 */
package org.selnonia.app.ui.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.selnonia.app.shared.activity.ActivityExample
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.ImageViewerDialog
import org.selnonia.app.ui.common.Pill

/**
 * Shared by the header pill so AI labelling uses one colour.
 */
private val AiPurple = Color(0xFF8E24AA)

/** 활동별 예시 스트립: 사진은 가로 목록, 글은 따옴표로 표시. AI 생성 표시 + 크게 보기. */
@Composable
fun ExampleStrip(model: AppModel, examples: List<ActivityExample>) {
    // Holds the example whose photo is enlarged; null means no dialog. Kept with remember, so it
    // survives recomposition but not recreation of the activity.
    val (zoomed, setZoomed) = remember { mutableStateOf<ActivityExample?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("이렇게 하면 인정돼요", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            // One pill for the whole strip, shown if at least one example, image or text, is
            // AI-made.
            if (examples.any { it.isAi() }) Pill("AI로 만든 예시", AiPurple)
        }
        val images = examples.filter { it.isImage() }
        // With no image examples the row is skipped entirely rather than left as empty space.
        if (images.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(images) { ex ->
                    Box(
                        Modifier.size(96.dp).clip(RoundedCornerShape(8.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable { setZoomed(ex) },
                    ) {
                        // Crop fills the fixed 96 dp square, so photos of any aspect ratio show as
                        // uniform tiles.
                        AsyncImage(model.url(ex.imageUrl), "인증 예시", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        // The per-tile badge tells which photos are AI-made when the list is
                        // mixed.
                        if (ex.isAi()) Text(
                            "AI", Modifier.align(Alignment.BottomEnd).background(Color.Black.copy(alpha = 0.6f)).padding(3.dp),
                            color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
        // Examples that are neither images nor have text are silently skipped.
        examples.filter { !it.isImage() && it.text != null }.forEach { ex ->
            Text(
                "“${ex.text.orEmpty()}”" + if (ex.isAi()) " (AI 생성)" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // The dialog shows while zoomed is set; dismissing clears it, and only AI examples get the
    // disclaimer caption.
    zoomed?.let { ex ->
        ImageViewerDialog(
            model.url(ex.imageUrl),
            onDismiss = { setZoomed(null) },
            caption = if (ex.isAi()) "이 사진은 AI 로 만든 예시입니다. 실제 인증 사진이 아닙니다." else null,
        )
    }
}
