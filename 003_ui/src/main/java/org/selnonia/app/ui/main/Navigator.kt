package org.selnonia.app.ui.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.selnonia.app.shared.sns.SnsFeed

/**
 * 하단 탭(각각 독립된 백스택)과 그 위에 쌓이는 자식 스크린 구조를 한 곳에서 관리한다.
 *
 * - 다른 탭으로 전환해도 이전 탭의 [stack]은 보존된다.
 * - 같은 탭을 다시 누르면 스택을 비우고 최상위로 돌아간다.
 */
class Navigator(initial: MainTab = MainTab.DASHBOARD) {
    /**
     * 활동 탭 로컬 네비. 탭을 오갔다가 돌아와도 선택 상태가 유지된다.
     */
    var activitySection by mutableStateOf(ActivitySection.TODAY)

    /**
     * 채팅 탭 로컬 네비(메신저 / SNS). 탭을 오갔다가 돌아와도 선택 상태 유지.
     */
    var chatSection by mutableStateOf(ChatSection.MESSENGER)

    var snsFeed by mutableStateOf(SnsFeed.HOME)

    var tab by mutableStateOf(initial)
        private set
    /**
     * One list per enum entry, built once, so getValue never throws for any tab.
     */
    private val stacks = MainTab.entries.associateWith { mutableStateListOf<Route>() }

    val stack: List<Route> get() = stacks.getValue(tab)
    val canGoBack: Boolean get() = stack.isNotEmpty()

    fun select(target: MainTab) {
        // Reselecting the current tab clears its stack. Switching tabs leaves other stacks
        // untouched.
        if (target == tab) stacks.getValue(target).clear()
        tab = target
    }

    fun push(route: Route) {
        stacks.getValue(tab).add(route)
    }

    /** 현재 탭 스택에서 한 단계 되돌린다. 최상위(루트)에서는 false. */
    fun back(): Boolean {
        val s = stacks.getValue(tab)
        // At the root nothing is removed and false is returned.
        if (s.isEmpty()) return false
        s.removeAt(s.lastIndex)
        return true
    }

    /**
     * [target] 탭을 활성화하고 그 탭의 백스택을 비운 뒤 [routes]로 채운다.
     */
    fun open(target: MainTab, routes: List<Route>) {
        // Unlike select, this always replaces the target's whole stack. Empty routes means the tab
        // root.
        tab = target
        val s = stacks.getValue(target)
        s.clear()
        s.addAll(routes)
    }
}
