/*
 * Keeps the notification-content preference in the secure store, writing "1" when on and deleting
 * the key when off.
 */
package org.selnonia.app.desktop

import org.selnonia.app.shared.storage.SecureStore
import org.selnonia.app.ui.NotificationPreview

/**
 * 알림에 내용을 보여줄지 여부를 보안 저장소에 보관한다.
 */
class DesktopNotificationPreview(private val store: SecureStore) : NotificationPreview {
    /**
     * A missing key or any value other than "1" reads as false.
     */
    override var showContent: Boolean
        get() = store.get(KEY) == "1"
        set(value) {
            if (value) store.put(KEY, "1") else store.remove(KEY)
        }

    private companion object {
        const val KEY = "ttc.desktop.notification.content"
    }
}
