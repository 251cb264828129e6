/*
 * Enumerates three filters, each holding a fixed Korean text label.
 */
package org.selnonia.app.ui.activity

enum class TodayFilter(val label: String) {
    TODO("할 일"),
    ALL("전체"),
    DONE("끝남");
}
