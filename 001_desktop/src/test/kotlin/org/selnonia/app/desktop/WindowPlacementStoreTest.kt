/*
 * Checks WindowPlacementStore, which keeps window geometry in window.properties under a directory.
 * initialState restores the saved placement but drops geometry that is off-screen, too narrow or
 * incomplete, and then uses a centred window of the default size. save writes the placement every
 * time but writes x, y, width and height only from a floating window, so maximizing never
 * overwrites the last floating bounds.
 */
package org.selnonia.app.desktop

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.io.File
import java.util.Properties
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import org.junit.Test

class WindowPlacementStoreTest {
    /**
     * A new temporary directory per test instance, so each test starts without a saved file.
     */
    private val dir = createTempDirectory("placement").toFile().apply { deleteOnExit() }
    private val file = File(dir, "window.properties")
    private val default = DpSize(1200.dp, 800.dp)

    /** placement, x, y, width, height as saved. */
    private fun saved() = Properties().apply { file.inputStream().use { load(it) } }
        .let { p -> listOf("placement", "x", "y", "width", "height").map { p.getProperty(it) } }

    @Test
    fun unusableGeometryFallsBackToTheCentredDefaultButKeepsThePlacement() {
        // 화면 밖, 너무 작은 폭, 빠진 값.
        val unusable = listOf("x=-30000\ny=-30000\nwidth=900\nheight=700", "x=10\ny=10\nwidth=120\nheight=700", "x=10\nwidth=900")
        for (geometry in unusable) {
            file.writeText("placement=Maximized\n$geometry\n")
            val state = WindowPlacementStore(dir).initialState(default)
            assertEquals(WindowPosition(Alignment.Center), state.position, geometry)
            assertEquals(default, state.size, geometry)
            assertEquals(WindowPlacement.Maximized, state.placement, geometry)
        }
        // With no file at all, the placement falls back to Floating.
        file.delete()
        assertEquals(WindowPlacement.Floating, WindowPlacementStore(dir).initialState(default).placement)
    }

    @Test
    fun savingWritesFloatingGeometryAndKeepsItWhileMaximized() {
        val store = WindowPlacementStore(dir)
        store.save(WindowState(position = WindowPosition(300.dp, 120.dp), size = DpSize(900.dp, 700.dp)))
        assertEquals(listOf("Floating", "300", "120", "900", "700"), saved())
        store.save(WindowState(placement = WindowPlacement.Maximized, position = WindowPosition(0.dp, 0.dp), size = DpSize(1400.dp, 900.dp)))
        // The maximized frame's 0,0 and 1400×900 are not written; only the placement changed.
        assertEquals(listOf("Maximized", "300", "120", "900", "700"), saved())
    }
}
