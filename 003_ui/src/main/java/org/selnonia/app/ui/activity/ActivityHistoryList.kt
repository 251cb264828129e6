/*
 * Fetches the activity history list, passing two nulls and then 1 and 30.
 */
package org.selnonia.app.ui.activity

import org.selnonia.app.shared.activity.ActivityRecordList
import org.selnonia.app.ui.AppModel

internal suspend fun fetchHistory(model: AppModel): ActivityRecordList {
    return model.activity.history(null, null, 1, 30)
}
