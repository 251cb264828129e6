/*
 * Function object that returns null for any argument, whatever its type.
 */
package org.selnonia.app.ui.chat

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
