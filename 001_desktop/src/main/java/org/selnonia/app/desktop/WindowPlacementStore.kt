package org.selnonia.app.desktop

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Rectangle
import java.io.File
import java.util.Properties

/**
 * Remembers where the main window was — which screen, the size and the
 * placement — so that the next launch opens it in the same place.
 *
 * Stored in a small properties file in the given directory. The screen is
 * remembered by its device ID rather than an index. Loading never trusts the
 * stored geometry blindly: if the screen is gone or the title bar would not be
 * reachable, the window is centered with the default size instead.
 */
class WindowPlacementStore(dir: File) {

    private val file = File(dir, "window.properties")

    fun initialState(defaultSize: DpSize): WindowState {
        // A missing or unreadable file gives null, and every value then falls back to its default.
        val saved = runCatching {
            Properties().also { props ->
                file.inputStream().use { props.load(it) }
            }
        }.getOrNull()

        // An unknown placement name falls back to Floating.
        val placement = saved?.getProperty("placement")
            ?.let { runCatching { WindowPlacement.valueOf(it) }.getOrNull() }
            ?: WindowPlacement.Floating

        val x = saved?.getProperty("x")?.toIntOrNull()
        val y = saved?.getProperty("y")?.toIntOrNull()
        val width = saved?.getProperty("width")?.toIntOrNull()?.takeIf { it >= MIN_SIDE }
        val height = saved?.getProperty("height")?.toIntOrNull()?.takeIf { it >= MIN_SIDE }
        val screen = saved?.getProperty("screen")

        val canPlaceByCoordinates =
            x != null && y != null && width != null && height != null &&
                fits(Rectangle(x, y, width, height), screen)

        return if (canPlaceByCoordinates) {
            WindowState(
                placement = placement,
                position = WindowPosition(x.dp, y.dp),
                size = DpSize(width.dp, height.dp),
            )
        } else {
            // Default size, centered — but keep the remembered placement.
            WindowState(
                placement = placement,
                position = WindowPosition(Alignment.Center),
                size = defaultSize,
            )
        }
    }

    /**
     * Saves the current placement. Geometry and screen are recorded only for a
     * floating, non-minimized window with an absolute position; otherwise the
     * previously saved geometry is kept.
     */
    fun save(state: WindowState) {
        // Loads the existing file so that saving while maximized or minimized keeps the last
        // floating geometry.
        val props = runCatching {
            Properties().also { existing ->
                file.inputStream().use { existing.load(it) }
            }
        }.getOrElse { Properties() }

        props.setProperty("placement", state.placement.name)

        val position = state.position
        if (state.placement == WindowPlacement.Floating &&
            !state.isMinimized &&
            position is WindowPosition.Absolute
        ) {
            val bounds = Rectangle(
                position.x.value.toInt(),
                position.y.value.toInt(),
                state.size.width.value.toInt(),
                state.size.height.value.toInt(),
            )
            props.setProperty("x", bounds.x.toString())
            props.setProperty("y", bounds.y.toString())
            props.setProperty("width", bounds.width.toString())
            props.setProperty("height", bounds.height.toString())
            val screen = screenOf(bounds)
            if (screen != null) {
                props.setProperty("screen", screen)
            } else {
                // Drops any older screen ID so that a stale ID cannot make the next load reject
                // fresh coordinates.
                props.remove("screen")
            }
        }

        // Write failures are ignored, so the previous file may remain.
        runCatching {
            file.parentFile.mkdirs()
            file.outputStream().use { props.store(it, "TTC window") }
        }
    }

    /**
     * A window "fits" when its remembered screen still exists and enough of its
     * title bar lies on some screen. The whole window does not have to be on screen.
     */
    private fun fits(bounds: Rectangle, screen: String?): Boolean {
        val screens = screens()
        // A recorded screen that is no longer connected rejects the geometry even if it would fit
        // on another screen. When no screen was recorded, this check is skipped.
        if (screen != null && screens.none { it.first == screen }) return false

        // Only the top strip is tested. On a 1920-wide screen at x=0, a window at x=1880 overlaps
        // by 40 px, below MIN_VISIBLE, so it is centered instead.
        val titleBar = Rectangle(bounds.x, bounds.y, bounds.width, TITLE_BAR)
        return screens.any { (_, area) ->
            val overlap = area.intersection(titleBar)
            !overlap.isEmpty && overlap.width >= MIN_VISIBLE
        }
    }

    private fun screenOf(bounds: Rectangle): String? {
        // The screen holding the center wins. Otherwise the one with the largest overlap is used,
        // and with no screens the result is null.
        val center = Point(bounds.centerX.toInt(), bounds.centerY.toInt())
        return screens().firstOrNull { it.second.contains(center) }?.first
            ?: screens().maxByOrNull { (_, area) ->
                val overlap = area.intersection(bounds)
                if (overlap.isEmpty) 0 else overlap.width * overlap.height
            }?.first
    }

    /**
     * If the screens cannot be queried, the list is empty, so nothing fits and the window opens
     * centered.
     */
    private fun screens(): List<Pair<String, Rectangle>> = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map {
            it.iDstring to it.defaultConfiguration.bounds
        }
    }.getOrElse { emptyList() }

    private companion object {
        /** Below this a remembered window is considered unusable rather than small. */
        const val MIN_SIDE = 200

        /** Height of the strip that must be visible so the window can be grabbed. */
        const val TITLE_BAR = 40

        /** Minimum visible width of that strip. */
        const val MIN_VISIBLE = 80
    }
}
