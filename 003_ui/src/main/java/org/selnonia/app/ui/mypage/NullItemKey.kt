/*
 * A key function that ignores its argument and returns null for every item.
 */
package org.selnonia.app.ui.mypage

object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
