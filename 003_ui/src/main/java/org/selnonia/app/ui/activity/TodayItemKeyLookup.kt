/*
 * Turns an index into a key by applying key to items[index].
 */
package org.selnonia.app.ui.activity

private class TodayItemKeyLookup(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = key(items[index]) }
