/*
 * Requests the activity summary from the model, passing null for both arguments.
 */
package org.selnonia.app.ui.activity

import org.selnonia.app.shared.activity.ActivitySummary
import org.selnonia.app.ui.AppModel

internal suspend fun fetchSummary(model: AppModel): ActivitySummary {
    return model.activity.summary(null, null)
}
