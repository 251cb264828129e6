package org.selnonia.app.desktop

/**
 * 데스크톱 빌드가 배포된 시점의 버전과 접속할 API.
 */
object DesktopBuild {
    const val VERSION = "1.0.1"
    /**
     * load() treats a dev run as production only when api.base, minus trailing slashes, equals
     * this exactly.
     */
    const val API_BASE = "https://api.app.example"
}
