/*
 * Shows a lazy list at the top center of the available space, capping its width at ContentMaxWidth
 * so wide screens leave side margins. Callers add items through the content block.
 */
package org.selnonia.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 넓은 화면에서 리스트가 옆으로 퍼지지 않도록 폭을 제한한 중앙 정렬 컬럼. */
@Composable
fun CenteredList(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    spacing: Dp = 12.dp,
    content: LazyListScope.() -> Unit,
) {
    // The full-size Box centers the capped column horizontally. Without it, the column would sit
    // at the start edge.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // widthIn comes before fillMaxSize, so the fill stops at ContentMaxWidth.
        LazyColumn(
            modifier = Modifier.widthIn(max = ContentMaxWidth).fillMaxSize(),
            state = state,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(spacing),
            content = content,
        )
    }
}
