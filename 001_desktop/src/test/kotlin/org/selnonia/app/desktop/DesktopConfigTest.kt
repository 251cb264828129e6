/*
 * Checks how DesktopConfig.load chooses development or release settings from an environment map,
 * and which JVM-option variables refusedJvmOptions reports for a launcher path. The test classpath
 * carries a dev-run properties file, so an empty map yields dev settings, while any non-blank
 * JVM-option variable forces the release values.
 */
package org.selnonia.app.desktop

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Test

class DesktopConfigTest {
    @Test
    fun theDevRunFileGivesDevSettingsUnlessAJvmOptionVariableIsSet() {
        // 테스트 클래스패스에는 ttc-dev-run.properties가 있다.
        val dev = DesktopConfig.load(emptyMap())
        assertTrue(dev.devRun)
        assertEquals("http://127.0.0.1:18080", dev.apiBase)
        assertEquals("main-dev", dev.storeName)
        assertTrue(dev.dataDir.path.endsWith(".ttc/main-dev"))

        val release = DesktopConfig.load(mapOf("JDK_JAVA_OPTIONS" to "-Dx=1"))
        assertEquals(false, release.devRun)
        assertEquals(DesktopBuild.API_BASE, release.apiBase)
        assertEquals("main", release.storeName)
        assertEquals(null, release.settings.devUser)
        assertEquals(DesktopConfig.UPDATE_URL, release.settings.updateUrl)
        // 빈 값은 설정되지 않은 것과 같다.
        assertTrue(DesktopConfig.load(mapOf("JAVA_TOOL_OPTIONS" to " ")).devRun)
    }

    @Test
    fun onlyThePackagedLauncherRefusesJvmOptionVariables() {
        val env = mapOf("JAVA_TOOL_OPTIONS" to "-Dx=1", "_JAVA_OPTIONS" to "", "JDK_JAVA_OPTIONS" to "-Dy=2")
        // Only non-blank variables are refused, so the empty _JAVA_OPTIONS is left out.
        assertEquals(listOf("JAVA_TOOL_OPTIONS", "JDK_JAVA_OPTIONS"), DesktopConfig.refusedJvmOptions(env, "/opt/ttc/bin/ttc"))
        // A null launcher path refuses nothing, even with options set.
        assertEquals(emptyList(), DesktopConfig.refusedJvmOptions(env, null))
        assertEquals(emptyList(), DesktopConfig.refusedJvmOptions(emptyMap(), "/opt/ttc/bin/ttc"))
    }
}
