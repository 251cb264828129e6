package org.selnonia.app.desktop

import java.io.File
import java.util.Properties
import org.selnonia.app.shared.ClientPlatform
import org.selnonia.app.shared.TtcApp
import org.selnonia.app.shared.currentPlatform
import org.selnonia.app.ui.AppSettings

/**
 * 앱이 런타임에 읽는 설정 묶음. 기본값은 DesktopBuild(버전·접속 API)에서 온다.
 * 클래스패스에 ttc-dev-run.properties가 있고 JVM 옵션 환경변수가 없을 때만
 * 개발 실행 설정을 읽는다.
 *
 * @property apiBase 접속할 API의 주소(Base URL).
 * @property platform 현재 실행 중인 플랫폼.
 * @property version 현재 부팅된 클라이언트 버전.
 * @property settings 화면이 참조할 환경.
 * @property storeName 저장소 이름. 데이터 디렉터리 이름으로 쓰여 운영과 개발 환경을 분리한다.
 * @property devRun 개발 실행 설정 파일로 로드되었는지 여부.
 */
data class DesktopConfig(
    val apiBase: String,
    val platform: ClientPlatform,
    val version: String,
    val settings: AppSettings,
    val storeName: String,
    val devRun: Boolean,
) {
    /** 저장소별 데이터 디렉터리(~/.ttc/<storeName>). */
    val dataDir: File get() = File(System.getProperty("user.home"), ".ttc/$storeName")

    companion object {
        /** 설정에 넘기는 웹 주소. */
        const val UPDATE_URL = "https://app.example"

        /** 클래스패스 루트에서 찾는 개발 실행 설정 파일 이름. */
        private const val DEV_RUN_MARKER = "ttc-dev-run.properties"

        /** JVM이 자동으로 읽는 옵션 환경변수. */
        internal val JVM_OPTION_VARIABLES =
            listOf("JAVA_TOOL_OPTIONS", "_JAVA_OPTIONS", "JDK_JAVA_OPTIONS")

        /** 출시 설정을 만들거나, 개발 실행 설정 파일이 있으면 그 값으로 개발 설정을 만든다. */
        fun load(env: Map<String, String> = System.getenv()): DesktopConfig {
            // Any non-blank JVM option variable makes load() skip the dev properties file
            // entirely, so release settings apply.
            val refused = JVM_OPTION_VARIABLES.filter { !env[it].isNullOrBlank() }
            if (refused.isNotEmpty()) {
                System.err.println("[TTC] 경고: ${refused.joinToString()} 환경 변수가 있어 개발 기능을 끄고 출시 설정으로 켭니다.")
            }
            // 개발용 설정 파일은 JVM 옵션 환경변수가 없을 때만 읽는다.
            val props = if (refused.isNotEmpty()) null else
                DesktopConfig::class.java.getResourceAsStream("/$DEV_RUN_MARKER")
                    ?.use { s -> Properties().apply { load(s) } }
            // Null means the marker file is absent or was skipped. Both cases give release
            // settings with devRun false.
            if (props == null) {
                return DesktopConfig(
                    apiBase = DesktopBuild.API_BASE,
                    platform = currentPlatform(),
                    version = DesktopBuild.VERSION,
                    settings = AppSettings(updateUrl = UPDATE_URL),
                    storeName = TtcApp.MAIN.code,
                    devRun = false,
                )
            }
            // api.base 값을 읽는다(없거나 http/https 주소가 아니면 운영 기본값).
            val apiBase = props.getProperty("api.base")?.trim()
                ?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
                ?: DesktopBuild.API_BASE
            // 개발용 편의 기능도 실제 운영 API를 대상으로 할 때는 비활성화한다.
            val isLocalOrDevApiBase = apiBase.trimEnd('/') != DesktopBuild.API_BASE
            val devUser = System.getenv("TTC_DEV_USER")?.takeIf { isLocalOrDevApiBase }
            val devPassword = System.getenv("TTC_DEV_PASSWORD")?.takeIf { isLocalOrDevApiBase }
            // 자동 로그인도 개발 환경 전용이다.
            val devAutoLogin = isLocalOrDevApiBase && System.getenv("TTC_DEV_AUTO_LOGIN") == "1"
            val devOpenUrl = System.getenv("TTC_DEV_OPEN_URL")?.takeIf { isLocalOrDevApiBase }
            val settings = AppSettings(
                updateUrl = UPDATE_URL,
                devUser = devUser,
                devPassword = devPassword,
                devAutoLogin = devAutoLogin,
                devOpenUrl = devOpenUrl,
            )
            // 운영 API가 아닌 개발 실행은 저장소 이름을 분리한다.
            val storeName = if (isLocalOrDevApiBase) "${TtcApp.MAIN.code}-dev" else TtcApp.MAIN.code
            // Any loaded marker file yields devRun true, even when api.base falls back to
            // production. Then only the dev settings stay off and the store name is unchanged.
            return DesktopConfig(
                apiBase = apiBase,
                platform = currentPlatform(),
                version = DesktopBuild.VERSION,
                settings = settings,
                storeName = storeName,
                devRun = true,
            )
        }

        /**
         * jpackage 실행기로 실행될 때(app path가 있을 때) 값이 설정된 JVM 옵션 환경변수 목록.
         * 그 밖에는 빈 목록이다.
         */
        fun refusedJvmOptions(
            env: Map<String, String> = System.getenv(),
            appPath: String? = System.getProperty("jpackage.app-path"),
        ): List<String> = when {
            // Outside the jpackage launcher nothing is reported, even if the variables are set.
            // load() applies its own check without looking at appPath.
            appPath.isNullOrBlank() -> emptyList()
            else -> JVM_OPTION_VARIABLES.filter { !env[it].isNullOrBlank() }
        }
    }
}
