/*
 * Polls a command file on a background daemon thread and replays each line on the Swing event
 * thread as a window, deep-link or synthetic input action. Each command runs through
 * invokeAndWait, so commands execute one at a time in file order. Pointer commands give
 * coordinates relative to the main window, and target maps them onto the deepest component of
 * whichever showing window lies at that spot. The last clicked component is kept in focus, so type
 * and key do nothing until a click has happened.
 */
package org.selnonia.app.desktop

import java.awt.Component
import java.awt.Point
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import org.selnonia.app.shared.link.AppLink
import org.selnonia.app.ui.AppModel

/**
 * Driver: applies commands from `dev-remote.txt` in [dir]. Klick/Scroll/Tasten gehen als
 * synthetische AWT-Events an die Komponente unter dem Punkt, injiziert auf dem EDT.
 */
class DevRemote(
    private val dir: File,
    private val model: AppModel,
    private val main: () -> Window?,
    private val onRestore: () -> Unit,
) {
    private val file = File(dir, "dev-remote.txt")

    /** Zuletzt angeklickte Komponente, Ziel für "type"- und "key"-Befehle. */
    private var focus: Component? = null

    fun start() {
        dir.mkdirs()
        file.writeText("")  // Resets state from prior session so a stale command isn't rerun
        // The daemon flag keeps this polling thread from holding the JVM open; it checks the file
        // every 250 ms.
        thread(isDaemon = true, name = "dev-remote") {
            while (true) {
                Thread.sleep(250)
                // An unreadable file counts as no commands, and blank lines are dropped.
                val lines = runCatching { file.readLines() }.getOrDefault(emptyList())
                    .filter { it.isNotBlank() }
                if (lines.isEmpty()) continue
                // Emptying the file after reading means each batch is applied once.
                file.writeText("")
                for (line in lines) {
                    // invokeAndWait blocks this thread until the command finishes on the event
                    // thread. Any exception, such as a malformed number or too few arguments, is
                    // only logged, and the next line still runs.
                    SwingUtilities.invokeAndWait {
                        runCatching { run(line.trim()) }
                            .onFailure { System.err.println("dev-remote: $line → $it") }
                    }
                    // A short pause lets the UI react before the next command.
                    Thread.sleep(120)
                }
            }
        }
    }

    private fun run(line: String) {
        val verb = line.substringBefore(' ')
        // For "click 10 20" the verb is click and args is "10 20". A line without a space gets
        // empty args, and unknown verbs do nothing.
        val args = line.substringAfter(' ', "")
        when (verb) {
            "click" -> { val (x, y) = args.split(' '); click(x.toInt(), y.toInt()) }
            "scroll" -> { val (x, y, n) = args.split(' '); scroll(x.toInt(), y.toInt(), n.toInt()) }
            "type" -> args.forEach { type(it) }
            "key" -> key(args)
            "size" -> { val (w, h) = args.split(' '); main()?.setSize(w.toInt(), h.toInt()) }
            "minimize" -> (main() as? java.awt.Frame)?.extendedState = java.awt.Frame.ICONIFIED
            "restore" -> onRestore()
            // Hands a deep link to the model as a pending link.
            "open" -> AppLink.fromUrl(args)?.let { model.pendingLink = it }
            "close" -> main()?.let { it.dispatchEvent(WindowEvent(it, WindowEvent.WINDOW_CLOSING)) }
        }
    }

    private fun target(x: Int, y: Int): Pair<Component, Point>? {
        val w = main() ?: return null
        // Example: a main window at screen (100, 50) with x=10, y=20 gives the screen point (110,
        // 70).
        val onScreen = Point(w.locationOnScreen.x + x, w.locationOnScreen.y + y)
        // Topmost visible window containing the point (an open dialog sits in front of the main window).
        val win = Window.getWindows().reversed()
            .firstOrNull { it.isShowing && it != w && it.bounds.contains(onScreen) } ?: w
        val inWin = Point(onScreen.x - win.locationOnScreen.x, onScreen.y - win.locationOnScreen.y)
        // Falls back to the window itself when no child component lies at the point.
        val comp = win.let { SwingUtilities.getDeepestComponentAt(it, inWin.x, inWin.y) } ?: win
        // Mouse events carry coordinates relative to their source component, hence this
        // conversion.
        val inComp = SwingUtilities.convertPoint(win, inWin, comp)
        return comp to inComp
    }

    private fun click(x: Int, y: Int) {
        val (comp, p) = target(x, y) ?: return
        val t = System.currentTimeMillis()
        comp.dispatchEvent(MouseEvent(comp, MouseEvent.MOUSE_MOVED, t, 0, p.x, p.y, 0, false))
        // Press, release and click are dispatched in that order with a click count of one. The
        // release comes 30 ms after the press.
        comp.dispatchEvent(MouseEvent(comp, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1))
        comp.dispatchEvent(MouseEvent(comp, MouseEvent.MOUSE_RELEASED, t + 30, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1))
        comp.dispatchEvent(MouseEvent(comp, MouseEvent.MOUSE_CLICKED, t + 30, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1))
        focus = comp
    }

    private fun scroll(x: Int, y: Int, amount: Int) {
        val (comp, p) = target(x, y) ?: return
        // The wheel rotation is the given amount, with a unit scroll of 3 per step.
        comp.dispatchEvent(MouseWheelEvent(comp, MouseWheelEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, p.x, p.y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, amount))
    }

    private fun type(ch: Char) {
        val c = focus ?: return
        c.dispatchEvent(KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch))
    }

    private fun key(name: String) {
        val c = focus ?: return
        // Only these four names send events; any other name returns without dispatching anything.
        val code = when (name) { "backspace" -> KeyEvent.VK_BACK_SPACE; "enter" -> KeyEvent.VK_ENTER; "tab" -> KeyEvent.VK_TAB; "esc" -> KeyEvent.VK_ESCAPE; else -> return }
        val t = System.currentTimeMillis()
        c.dispatchEvent(KeyEvent(c, KeyEvent.KEY_PRESSED, t, 0, code, KeyEvent.CHAR_UNDEFINED))
        c.dispatchEvent(KeyEvent(c, KeyEvent.KEY_RELEASED, t + 20, 0, code, KeyEvent.CHAR_UNDEFINED))
    }
}
