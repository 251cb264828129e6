package org.selnonia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import coil3.SingletonImageLoader
import coil3.compose.LocalPlatformContext
import coil3.compose.setSingletonImageLoaderFactory
import org.selnonia.app.ui.common.MessageDialog
import org.selnonia.app.ui.common.SafeUriHandler
import org.selnonia.app.ui.login.LoginScreen
import org.selnonia.app.ui.login.UpdateRequiredScreen
import org.selnonia.app.ui.main.MainScreen

/** 차단된 외부 링크 안내에 그대로 보여줄 URI 글자 수 상한 — 길이가 긴 URI 가 다이얼로그를 채우지 않게 한다. */
private const val BLOCKED_LINK_SHOWN = 200

@Composable
fun MainApp(model: AppModel) {
    // 싱글턴 이미지 로더를 설정의 이미지 캐시 디렉터리를 쓰는 로더로 구성한다.
    setSingletonImageLoaderFactory { context ->
        ImageCache.loader(context, model.settings.imageCacheDir)
    }
    // 계정이 바뀌면 이미지 캐시를 비운다 — 이전 계정의 이미지가 새 사용자에게 남지 않도록.
    // 첫 실행에는 지우지 않고, 이후 accountId 가 바뀔 때만 비운다.
    val context = LocalPlatformContext.current
    var lastAccountId by remember { mutableStateOf<Long?>(null) }
    // lastAccountId starts at null, so it alone cannot mark the first run; this flag keeps the
    // first resolve from clearing the cache.
    var firstResolveSeen by remember { mutableStateOf(false) }
    LaunchedEffect(model.accountId) {
        if (firstResolveSeen && lastAccountId != model.accountId) {
            ImageCache.clear(SingletonImageLoader.get(context))
        }
        // These are updated after the check so the comparison still sees the previous account.
        firstResolveSeen = true
        lastAccountId = model.accountId
    }
    // 외부 URI 보안 게이트. 앱 전역 LocalUriHandler 를 SafeUriHandler 로 감싸 허용되지 않은 open() 을 막고,
    // 차단된 링크는 다이얼로그로 알린다.
    var blockedLink by remember { mutableStateOf<String?>(null) }
    val baseUriHandler = LocalUriHandler.current
    // Keyed on the base handler so the wrapper is rebuilt if it changes; the callback only records
    // the URI for the dialog.
    val safeUriHandler = remember(baseUriHandler) {
        SafeUriHandler(baseUriHandler) { uri -> blockedLink = uri }
    }
    // Material3 Surface/Text 등 라이브러리 컴포넌트도 이 진입점의 colorScheme 을 따르도록 최상단에서 감싼다.
    CompositionLocalProvider(LocalUriHandler provides safeUriHandler) {
        TtcTheme {
            // A required update takes precedence over login state.
            when {
                model.updateRequired -> UpdateRequiredScreen(model.settings.updateUrl)
                // Keying on the account drops MainScreen's remembered state when the account
                // changes.
                model.loggedIn -> key(model.accountId) { MainScreen(model) }
                else -> LoginScreen(model)
            }
            blockedLink?.let { uri ->
                MessageDialog(
                    "앱에서는 웹 주소(http·https)와 메일 주소만 열 수 있어요.\n${uri.take(BLOCKED_LINK_SHOWN)}",
                ) { blockedLink = null }
            }
        }
    }
}
