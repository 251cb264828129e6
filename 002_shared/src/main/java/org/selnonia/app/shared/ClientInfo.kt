package org.selnonia.app.shared

/**
 * 배포된 앱이 보내야 하는 식별 정보.
 *
 * site 코드가 아니라 app 코드를 보낸다.
 */
data class ClientInfo(
    val app: TtcApp,
    val platform: ClientPlatform,
    val version: String,
) {
    /** 앱이 속한 site 코드. 관리자·임직원 앱 외에는 모두 total. */
    val site: String
        get() = when (app) {
            // Only OWNER and EMPLOYEE get a site of their own; MAIN and every other app report
            // total.
            TtcApp.OWNER -> "owner"
            TtcApp.EMPLOYEE -> "employee"
            else -> "total"
        }

    /** `{app}-{platform}` 모양의 클라이언트 헤더 값. */
    val clientHeader: String
        get() = "${app.code}-${platform.code}"

    /** 요청마다 붙이는 클라이언트·버전 헤더. */
    fun headers(): Map<String, String> = mapOf(
        CLIENT_HEADER to clientHeader,
        VERSION_HEADER to version,
    )

    /** User-Agent. 기기 설명을 얻지 못하면 플랫폼 코드로 대신한다. */
    val userAgent: String
        get() = "TTC-${app.code}/$version (${runCatching { deviceDescription() }.getOrDefault(platform.code)})"

    /**
     * headers() sends these names, e.g. OWNER on ANDROID gives X-TTC-Client: owner-android.
     */
    companion object {
        const val CLIENT_HEADER = "X-TTC-Client"

        const val VERSION_HEADER = "X-TTC-App-Version"
    }
}
