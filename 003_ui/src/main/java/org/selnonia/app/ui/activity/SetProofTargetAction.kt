/*
 * Marks a record as the proof target by storing it in the given state.
 */
package org.selnonia.app.ui.activity

import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.activity.ActivityRecord

private fun setProofTarget(target: MutableState<ActivityRecord?>, record: ActivityRecord) { target.value = record }
