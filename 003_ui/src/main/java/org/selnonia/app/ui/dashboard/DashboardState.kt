/*
 * Holds the dashboard screen's Compose-observable state and fills it from the model in a coroutine
 * launched on the supplied scope. reload fetches subscriptions, today's records and board
 * categories in parallel, then filters the categories and builds a preview for each readable
 * board. The shared job field lets loadOnce guard the first load and lets reload avoid overlapping
 * runs, while loading, loaded and error report progress to the UI.
 */
package org.selnonia.app.ui.dashboard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.selnonia.app.shared.board.BoardCategory
import org.selnonia.app.shared.dashboard.SubscriptionInfo
import org.selnonia.app.shared.dashboard.TodayRecord
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/** Data + logic for the dashboard (我的仪表板) screen. */
class DashboardState(private val model: AppModel, private val scope: CoroutineScope) {
    var subscriptions by mutableStateOf<List<SubscriptionInfo>>(emptyList())
        private set
    var today by mutableStateOf<List<TodayRecord>>(emptyList())
        private set
    var previews by mutableStateOf<List<BoardPreview>>(emptyList())
        private set
    var loaded by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    val username: String get() = model.username.orEmpty()

    /**
     * Last launched load, non-null once any load has started, which is what keeps loadOnce from
     * starting a second one.
     */
    private var job: Job? = null

    /** Loads only once: does nothing after a load has finished or been started. */
    fun loadOnce() {
        if (loaded || job != null) return
        reload()
    }

    /** Refetches everything unless a load is already running. */
    fun reload() {
        if (job?.isActive == true) return
        job = scope.launch {
            loading = true
            model.refreshAccount()
            // Cancellation propagates; other failures become a user-facing message.
            runCatching {
                // Runs the three fetches concurrently, and if any of them fails the scope cancels
                // the rest and the failure reaches runCatching, though subscriptions or today may
                // already hold new values by then.
                coroutineScope {
                    val subs = async { model.dashboard.subscriptions() }
                    val records = async { model.dashboard.todayRecords() }
                    val all = async { model.boards.categories() }
                    subscriptions = subs.await()
                    today = records.await()
                    val shown = model.boards.visible(all.await(), model.roleNames, true)
                    previews = loadPreviews(shown)
                }
            }.onFailure { rethrowIfCancelled(it) }
                .onSuccess { error = null }
                .onFailure { error = userMessage(it) }
            // Set even after a failure, so loadOnce will not retry and only reload fetches again.
            loaded = true
            loading = false
        }
    }

    private suspend fun loadPreviews(categories: List<BoardCategory>): List<BoardPreview> =
        coroutineScope {
            // Checks each category concurrently, and awaitAll keeps the input order. A failed
            // permission lookup counts as no read access and drops the board, while a failed
            // listing keeps the board with an empty list.
            categories.map { c ->
                async {
                    val can = runCatching { model.boards.permission(c.key) }
                        .onFailure { rethrowIfCancelled(it) }.getOrNull()?.read == true
                    if (!can) null
                    else BoardPreview(c, runCatching { model.boards.list(c.key, 1, 5).list }
                        .onFailure { rethrowIfCancelled(it) }.getOrElse { emptyList() })
                }
            }.awaitAll().filterNotNull()
        }
}
