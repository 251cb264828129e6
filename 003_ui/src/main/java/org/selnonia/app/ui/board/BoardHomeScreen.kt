/*
 * Shows the list of board categories as tappable rows inside a width-limited column. The
 * categories are loaded once from model.boards and narrowed with visible using the user's role
 * names. Tapping a row navigates to Route.BoardList with that category's key and name. If loading
 * fails, a user-facing message is shown instead of the list.
 */
package org.selnonia.app.ui.board

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.selnonia.app.shared.board.BoardCategory
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.ContentMaxWidth
import org.selnonia.app.ui.common.ScreenScaffold
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage
import org.selnonia.app.ui.main.Route

@Composable
fun BoardHomeScreen(model: AppModel, onBack: () -> Unit, onOpen: (Route) -> Unit) {
    // Both values start empty or null, so the first frame shows a blank list until the load
    // finishes.
    var categories by remember { mutableStateOf<List<BoardCategory>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // With the Unit key this runs only when the screen enters composition, not on recomposition. A
    // failure goes through rethrowIfCancelled before its message is stored, so categories stay
    // empty and only the error row appears.
    LaunchedEffect(Unit) { runCatching { model.boards.categories() }.onFailure { e -> rethrowIfCancelled(e) }.onSuccess { categories = model.boards.visible(it, model.roleNames, false) }.onFailure { error = it.userMessage() } }
    ScreenScaffold("게시판", onBack) {
        Box(Modifier.fillMaxSize(), Alignment.TopCenter) {
            LazyColumn(
                Modifier.widthIn(max = ContentMaxWidth).fillMaxSize(),
                contentPadding = PaddingValues(16.dp)
            ) {
                // The error row sits above the category rows, in the same scrolling column.
                error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                // Each row is keyed by category.key, so keys must be unique; Compose throws on
                // duplicate keys in a lazy list.
                items(categories, key = { it.key }) { category ->
                    Text(category.name, Modifier.fillMaxWidth().clickable { onOpen(Route.BoardList(category.key, category.name)) }.padding(horizontal = 4.dp, vertical = 14.dp))
                    HorizontalDivider()
                }
            }
        }
    }
}
