/*
 * Stores refresh and edit icons as composable lambdas that can be passed wherever a composable
 * slot is expected, each with a Korean content description that accessibility services read aloud.
 */
package org.selnonia.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val refreshIcon: @Composable () -> Unit = { Icon(Icons.Filled.Refresh, "새로 고침") }

internal val newChatIcon: @Composable () -> Unit = { Icon(Icons.Filled.Edit, "새 대화") }
