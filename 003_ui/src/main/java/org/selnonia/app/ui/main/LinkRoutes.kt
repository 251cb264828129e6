/*
 * Turns each push deep link into a bottom tab plus a back stack for that tab, and applies it to
 * the Navigator. For the chat and activity links it first sets the tab's local section. It then
 * calls Navigator.open, which throws away whatever stack the tab had before.
 */
package org.selnonia.app.ui.main

import org.selnonia.app.shared.link.AppLink

/**
 * 푸시 딥링크([AppLink])를 대상 탭과 그 탭의 백스택으로 변환해 [Navigator]에 연결한다.
 */
object LinkRoutes {
    fun open(navigator: Navigator, link: AppLink) {
        when (link) {
            is AppLink.ChatRoom -> {
                // The section is set before open, so the chat tab shows the messenger view as soon
                // as it becomes active.
                navigator.chatSection = ChatSection.MESSENGER
                val id = link.roomId
                // A null roomId gives an empty stack, which lands on the messenger root.
                navigator.open(
                    MainTab.CHAT,
                    buildList { if (id != null) add(Route.ChatById(id)) },
                )
            }
            is AppLink.SnsPost -> {
                navigator.chatSection = ChatSection.SNS
                val id = link.postId
                navigator.open(
                    MainTab.CHAT,
                    buildList { if (id != null) add(Route.SnsPost(id, null)) },
                )
            }
            is AppLink.Activity -> {
                // A true history flag picks HISTORY and false picks TODAY; the activity stack is
                // always left empty.
                navigator.activitySection =
                    if (link.history) ActivitySection.HISTORY else ActivitySection.TODAY
                navigator.open(MainTab.ACTIVITY, emptyList())
            }
            is AppLink.Board -> {
                navigator.open(
                    MainTab.DASHBOARD,
                    // category + id 가 모두 있으면 상세, category 만 있으면 목록, 둘 다 없으면 게시판 홈.
                    if (link.category != null && link.id != null) {
                        // The !! rests on the non-null checks in the if condition just above.
                        listOf(Route.BoardDetail(link.category!!, link.id!!))
                    } else if (link.category != null) {
                        listOf(Route.BoardList(link.category!!, link.category!!))
                    } else {
                        listOf(Route.BoardHome)
                    },
                )
            }
            // Mypage is matched as a single object and opens at its root with no routes.
            AppLink.Mypage -> navigator.open(MainTab.MYPAGE, emptyList())
        }
    }
}
