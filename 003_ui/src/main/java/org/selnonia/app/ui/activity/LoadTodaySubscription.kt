package org.selnonia.app.ui.activity

import org.selnonia.app.shared.dashboard.SubscriptionInfo
import org.selnonia.app.ui.AppModel

/**
 * Failures propagate; null comes only from mySubscription itself.
 */
private suspend fun loadTodaySubscription(model: AppModel): SubscriptionInfo? =
    model.activity.mySubscription()
