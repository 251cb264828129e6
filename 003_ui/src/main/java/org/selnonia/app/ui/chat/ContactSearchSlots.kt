/*
 * Stores a text label and a search icon as composable lambdas; the icon has no content
 * description, so accessibility services skip it.
 */
package org.selnonia.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val contactIdLabel: @Composable () -> Unit = { Text("아이디") }

internal val contactSearchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, null) }
