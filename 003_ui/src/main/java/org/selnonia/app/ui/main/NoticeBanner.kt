package org.selnonia.app.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The content description gives screen readers a label for this icon-only button.
 */
@Composable
private fun NoticeBannerCloseIcon() {
    // 배너 닫기 아이콘
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "닫기",
    )
}
