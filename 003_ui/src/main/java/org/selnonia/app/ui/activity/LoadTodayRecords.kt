/*
 * Suspends and returns the model's activity records for today, unchanged.
 */
package org.selnonia.app.ui.activity

import org.selnonia.app.shared.activity.ActivityRecord
import org.selnonia.app.ui.AppModel

internal suspend fun fetchRecords(model: AppModel): List<ActivityRecord> =
    model.activity.today()
