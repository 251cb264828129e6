/*
 * Runs both steps in sequence within one suspending call and passes the caller's state holder
 * through to loadSubscriptions.
 */
package org.selnonia.app.ui.mypage

import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.dashboard.SubscriptionInfo
import org.selnonia.app.ui.AppModel

/** Refreshes the account first, then reloads the subscriptions. */
internal suspend fun refreshAndLoadSubscriptions(
    model: AppModel,
    subscriptions: MutableState<List<SubscriptionInfo>>,
) {
    // Errors are not caught here, so a failed refresh skips the subscription load and the
    // exception reaches the caller.
    model.refreshAccount()
    loadSubscriptions(model, subscriptions)
}
