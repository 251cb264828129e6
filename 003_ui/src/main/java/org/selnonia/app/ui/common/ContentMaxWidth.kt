package org.selnonia.app.ui.common

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 리스트의 공통 최대 폭.
 * 화면이 이보다 좁으면 그대로 꽉 차고,
 * 넓은 화면에서만 가운데 정렬된다.
 */
val ContentMaxWidth: Dp = 760.dp
