package org.selnonia.app.ui.media

/** 받을 수 없는 파일. [message] 는 그대로 사용자에게 보여 줄 안내 문구다. */
class MediaRejected(override val message: String) : Exception(message)
