/*
 * Lays out a screen with a Material 3 Scaffold. The top bar stacks a one-line title app bar with
 * an optional tab picker centered below it. The body is wrapped in a full-size Box that takes the
 * Scaffold's inner padding, so content sits between the top bar and bottomBar without the caller
 * handling insets.
 */
package org.selnonia.app.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * 화면 공통 틀: 제목 줄(뒤로 단추와 [actions]), 그 아래 탭 전환([tabPicker]), 본문과 [bottomBar].
 * [onBack]이 null이면 뒤로 단추가 없다(탭의 첫 화면).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreenScaffold(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    tabPicker: (@Composable () -> Unit)? = null,
    bottomBar: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    Scaffold(
        topBar = {
            Column {
                // A long title is cut to one line with an ellipsis, so it never pushes the actions
                // slot off the bar.
                TopAppBar(
                    title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    navigationIcon = {
                        if (onBack != null) {
                            // The icon slot is still passed when onBack is null, but it stays
                            // empty, so the title keeps its usual start position.
                            IconButton(onClick = onBack) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "뒤로")
                            }
                        }
                    },
                    actions = actions,
                )
                if (tabPicker != null) {
                    // The picker is inside the topBar slot, so the Scaffold measures it as part of
                    // the top bar and the body padding already includes it. The 8 dp bottom
                    // padding separates it from the content.
                    Box(Modifier.fillMaxWidth().padding(bottom = 8.dp), contentAlignment = Alignment.Center) {
                        tabPicker()
                    }
                }
            }
        },
        bottomBar = bottomBar,
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) { content() }
    }
}
