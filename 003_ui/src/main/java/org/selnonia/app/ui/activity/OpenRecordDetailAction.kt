/*
 * Asks onOpen to navigate to the RecordDetail route for the record's id.
 */
package org.selnonia.app.ui.activity

import org.selnonia.app.shared.activity.ActivityRecord
import org.selnonia.app.ui.main.Route

internal fun openRecordDetail(onOpen: (Route) -> Unit, record: ActivityRecord) { onOpen(Route.RecordDetail(record.id)) }
