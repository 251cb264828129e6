/*
 * Shows either the messenger or the SNS home screen, chosen by navigator.chatSection. Both get the
 * same segmented switcher, and picking a segment writes the new section back to the navigator.
 */
package org.selnonia.app.ui.chat

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.Segmented
import org.selnonia.app.ui.main.ChatSection
import org.selnonia.app.ui.main.Navigator
import org.selnonia.app.ui.main.Route
import org.selnonia.app.ui.sns.SnsHomeScreen

@Composable
fun ChatSnsScreen(
    model: AppModel,
    navigator: Navigator,
    onOpen: (Route) -> Unit,
) {
    // Built here and passed down so each child screen decides where to place the switcher.
    val switcher: @Composable () -> Unit = {
        Segmented(ChatSection.entries, navigator.chatSection, { it.label }, { navigator.chatSection = it }, Modifier.width(220.dp))
    }
    when (navigator.chatSection) {
        ChatSection.MESSENGER -> MessengerScreen(model, switcher, onOpen)
        ChatSection.SNS -> SnsHomeScreen(model, navigator, switcher, onOpen)
    }
}
