/*
 * Builds the activity screen: a scaffold titled with a refresh action, a segmented switch over
 * every ActivitySection entry, and the content for the selected section below it. The selected
 * section is read from and written to the navigator, not held locally. A refresh counter kept here
 * is passed into each section's composable.
 */
package org.selnonia.app.ui.activity

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.ContentMaxWidth
import org.selnonia.app.ui.common.ScreenScaffold
import org.selnonia.app.ui.common.Segmented
import org.selnonia.app.ui.main.ActivitySection
import org.selnonia.app.ui.main.Navigator
import org.selnonia.app.ui.main.Route

/** 활동 — 지금 하고 있는 것. 오늘 / 지난 기록 / 내 제출. */
@Composable
fun ActivityScreen(model: AppModel, navigator: Navigator, onOpen: (Route) -> Unit) {
    // Starts at 0, and each tap on the refresh action adds one; the shown section receives the new
    // number as an argument.
    var refresh by remember { mutableIntStateOf(0) }

    ScreenScaffold(
        title = "활동",
        actions = { IconButton(onClick = { refresh++ }) { Icon(Icons.Filled.Refresh, contentDescription = "새로고침") } },
    ) {
        Column(Modifier.fillMaxSize()) {
            // 섹션 전환 — [Segmented]. 세 갈래, 가운데 정렬.
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp), contentAlignment = Alignment.TopCenter) {
                Segmented(
                    options = ActivitySection.entries,
                    selected = navigator.activitySection,
                    label = remember { { it.label } },
                    onSelect = remember(navigator) { { navigator.activitySection = it } },
                    modifier = Modifier.widthIn(max = ContentMaxWidth),
                )
            }

            // Each of the three entries has a branch, so a new ActivitySection value needs its own
            // branch here.
            when (navigator.activitySection) {
                ActivitySection.TODAY -> TodayActivity(model, refresh, onOpen)
                ActivitySection.HISTORY -> ActivityHistory(model, refresh, onOpen)
                // Unlike the other two sections, this one is not given onOpen.
                ActivitySection.MINE -> MyActivity(model, refresh)
            }
        }
    }
}
