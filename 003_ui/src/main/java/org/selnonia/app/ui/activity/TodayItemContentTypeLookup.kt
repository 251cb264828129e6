/*
 * Maps a list index to its item's content type through contentType.
 */
package org.selnonia.app.ui.activity

private class TodayItemContentTypeLookup(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
