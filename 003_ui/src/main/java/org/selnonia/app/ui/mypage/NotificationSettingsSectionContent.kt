/*
 * Renders three labeled toggles, for app push, email and web browser, for one notification
 * setting, with dividers between them. Each toggle builds a copy of the setting with only its own
 * channel replaced. It then hands the old and new settings to change, along with the coroutine
 * scope, the model and the shared settings and error states.
 */
package org.selnonia.app.ui.mypage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.selnonia.app.shared.account.NotificationSetting
import org.selnonia.app.ui.AppModel

internal class NotificationSettingsSectionContent(
    private val setting: NotificationSetting,
    private val scope: CoroutineScope,
    private val model: AppModel,
    private val settings: MutableState<List<NotificationSetting>>,
    private val error: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(sectionCard: ColumnScope) {
        // withChannels takes email, browser and app in that order, so each toggle puts its value
        // in its own slot and copies the other two unchanged.
        Toggle("앱 푸시", setting.app) { enabled ->
            change(scope, settings, model, error, setting, setting.withChannels(setting.email, setting.browser, enabled))
        }
        HorizontalDivider()
        Toggle("이메일", setting.email) { enabled ->
            change(scope, settings, model, error, setting, setting.withChannels(enabled, setting.browser, setting.app))
        }
        HorizontalDivider()
        Toggle("웹 브라우저", setting.browser) { enabled ->
            change(scope, settings, model, error, setting, setting.withChannels(setting.email, enabled, setting.app))
        }
    }
}
