/*
 * Suspends and returns the model's activity subscription, which may be null.
 */
package org.selnonia.app.ui.activity

import org.selnonia.app.shared.dashboard.SubscriptionInfo
import org.selnonia.app.ui.AppModel

internal suspend fun fetchSubscription(model: AppModel): SubscriptionInfo? =
    model.activity.mySubscription()
