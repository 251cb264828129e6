/*
 * Marks a record as the excuse target by storing it in the given state.
 */
package org.selnonia.app.ui.activity

import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.activity.ActivityRecord

private fun setExcuseTarget(target: MutableState<ActivityRecord?>, record: ActivityRecord) { target.value = record }
