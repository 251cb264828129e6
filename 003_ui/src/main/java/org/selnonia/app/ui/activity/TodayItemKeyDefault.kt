/*
 * A key function that returns null for every item, whatever the input.
 */
package org.selnonia.app.ui.activity

private object TodayItemKeyDefault : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
