package org.selnonia.app.ui

/** 알림 본문 미리보기 표시 여부를 다룬다. */
interface NotificationPreview {
    /** 알림 본문 미리보기 표시 여부. */
    var showContent: Boolean
}
