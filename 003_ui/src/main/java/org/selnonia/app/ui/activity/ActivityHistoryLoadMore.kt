/*
 * Forwards the loading flag, record list, total count, model and page states to loadMore in the
 * same order and unchanged, so callers can use either name.
 */
package org.selnonia.app.ui.activity

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import org.selnonia.app.shared.activity.ActivityRecord
import org.selnonia.app.ui.AppModel

/**
 * Being suspend, it must run inside a coroutine.
 */
internal suspend fun loadMoreRecords(
    loading: MutableState<Boolean>,
    records: MutableState<List<ActivityRecord>>,
    total: MutableLongState,
    model: AppModel,
    page: MutableIntState,
) = loadMore(loading, records, total, model, page)
