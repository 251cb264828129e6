/*
 * Maps each bottom tab to a filled Material icon through one exhaustive lookup, so the tab bar
 * reads its icons from a single place.
 */
package org.selnonia.app.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Home
import androidx.compose.ui.graphics.vector.ImageVector

/** 하단 탭 아이콘. */
object TabIcon {
    /**
     * This when has no else branch, so adding a MainTab entry stops compilation until that entry
     * gets an icon here.
     */
    fun of(tab: MainTab): ImageVector = when (tab) {
        MainTab.DASHBOARD -> Icons.Filled.Home
        MainTab.ACTIVITY -> Icons.Filled.CheckCircle
        MainTab.CHAT -> Icons.Filled.Email
        MainTab.AI -> Icons.Filled.Face
        MainTab.MYPAGE -> Icons.Filled.AccountCircle
    }
}
