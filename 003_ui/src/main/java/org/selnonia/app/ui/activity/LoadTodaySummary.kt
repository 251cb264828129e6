/*
 * Suspends to fetch the activity summary with both arguments null; failures go to
 * rethrowIfCancelled, and any that return become null.
 */
package org.selnonia.app.ui.activity

import org.selnonia.app.shared.activity.ActivitySummary
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.rethrowIfCancelled

internal suspend fun loadTodaySummary(model: AppModel): ActivitySummary? =
    runCatching { model.activity.summary(null, null) }
        .onFailure(::rethrowIfCancelled)
        .getOrNull()
