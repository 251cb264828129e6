package org.selnonia.app.ui.main

/** 활동 탭 로컬 네비게이션(오늘 / 지난 기록 / 내 활동). */
enum class ActivitySection(val label: String) {
    /**
     * Navigator starts here, and activity links without history return here.
     */
    TODAY("오늘"),
    HISTORY("지난 기록"),
    MINE("내 활동"),
}
