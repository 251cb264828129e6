/*
 * Supplies the app's Material3 colors: a light and a dark scheme that each override only a few
 * roles, and a theme wrapper that picks one by the system dark-mode setting for all of its
 * content. Roles not set here keep the library defaults.
 */
package org.selnonia.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Primary = Color(0xFF7367F0)
/**
 * Navy is used only as the dark scheme's surfaceContainer.
 */
private val Navy = Color(0xFF2B2C40)

/**
 * Light keeps the default background and surface; only primary and container roles change.
 */
private val Light: ColorScheme = lightColorScheme(
    primary = Primary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE9E7FD),
    onPrimaryContainer = Color(0xFF2A1F99),
    secondaryContainer = Color(0xFFE9E7FD),
    onSecondaryContainer = Color(0xFF2A1F99),
)

/**
 * Dark also sets background, surface and two surface containers to navy tones.
 */
private val Dark: ColorScheme = darkColorScheme(
    primary = Color(0xFF9E95F5),
    onPrimary = Color(0xFF1B1464),
    primaryContainer = Color(0xFF4A3FC4),
    onPrimaryContainer = Color(0xFFE9E7FD),
    secondaryContainer = Color(0xFF4A3FC4),
    onSecondaryContainer = Color(0xFFE9E7FD),
    background = Color(0xFF25293C),
    surface = Color(0xFF25293C),
    surfaceContainer = Navy,
    surfaceContainerLow = Color(0xFF2F3349),
)

/** 시스템 다크 모드 여부에 따라 라이트/다크 색 구성을 적용하는 앱 테마. */
@Composable
fun TtcTheme(
    content: @Composable () -> Unit,
) {
    // The system mode is read during composition, so a mode change recomposes content with the
    // other scheme.
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) Dark else Light, content = content)
}
