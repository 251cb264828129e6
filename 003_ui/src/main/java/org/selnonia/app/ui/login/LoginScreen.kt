/*
 * Renders the login form and drives sign-in through AppModel.login. Username and password live in
 * remembered Compose state, seeded from development settings, and both the button and the keyboard
 * Done action go through one local submit function that rejects empty input and repeated taps.
 * submit writes the keep-signed-in choice to the optional persistence object, then launches login
 * on the composition's coroutine scope and turns any non-cancellation failure into an on-screen
 * message. The policy notice and the two text buttons open external pages through the platform URI
 * handler.
 */
package org.selnonia.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.LoginPersistence
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/**
 * Target of the terms link built by policyNotice; the next constant is the community-policy link
 * target, and the last two are opened by the sign-up and password-recovery buttons.
 */
private const val TERMS_URL = "https://policy.sample-site.example/policy2"
private const val COMMUNITY_URL = "https://policy.sample-site.example/policy4"
private const val REGISTER_URL = "https://auth.sample-site.example/register"
private const val FIND_PASSWORD_URL = "https://auth.sample-site.example/find-password"

/**
 * 로그인 화면.
 *
 * 아이디와 비밀번호로 [AppModel.login]을 호출합니다.
 */
@Suppress("LongMethod") // 로그인 UI와 상태·액션을 한 곳에 모은 화면 컴포저블
@Composable
fun LoginScreen(model: AppModel) {
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Starts from the development account when one is configured; a null setting becomes an empty
    // field, which keeps the button disabled until the user types.
    var username by remember { mutableStateOf(model.settings.devUser.orEmpty()) }
    var password by remember { mutableStateOf(model.settings.devPassword.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Stays false unless the user ticks the checkbox, and the checkbox is shown only when
    // persistence is non-null.
    var keep by remember { mutableStateOf(false) }
    // When null, the keep-signed-in row is hidden and submit skips writing the choice.
    val persistence = model.settings.loginPersistence

    // Local function, so every call reads the current state values. The guard repeats the button's
    // enabled rule because the keyboard Done action and the auto-login effect call submit even
    // when the button is disabled.
    fun submit() {
        // busy blocks a second request while one is in flight. The username must contain a
        // non-space character, but the password only needs to be non-empty: "  " is rejected as a
        // username yet accepted as a password.
        if (busy || username.isBlank() || password.isEmpty()) return
        busy = true
        // Clears the previous failure so a stale message does not stay on screen during the new
        // attempt.
        error = null
        // 로그인 유지 여부를 로그인 요청 전에 기록합니다.
        persistence?.remember = keep
        scope.launch {
            try {
                model.login(username, password)
            } catch (t: Throwable) {
                // Cancellation is passed back to the scope instead of being shown as a login
                // error.
                rethrowIfCancelled(t)
                error = t.userMessage()
            }
            // Reached after both a successful login and a handled failure, re-enabling the button.
            busy = false
        }
    }

    // 개발용 자동 로그인 설정이 켜져 있으면 미리 채운 계정으로 바로 로그인합니다.
    LaunchedEffect(Unit) {
        // Effect keyed on Unit, so it runs once on first composition; submit's guard still
        // applies, so empty prefilled credentials send no request.
        if (model.settings.devAutoLogin) submit()
    }

    Surface(Modifier.fillMaxSize()) {
        // The scroll keeps the form reachable when it is taller than the screen, and the centre
        // alignment places it mid-screen when it fits.
        Box(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.Center,
        ) {
            // fillMaxWidth after widthIn makes the column as wide as the screen up to 400dp.
            Column(
                Modifier
                    .widthIn(max = 400.dp)
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("종합 훈련 센터", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
                Text("루틴·습관 훈련", color = MaterialTheme.colorScheme.onSurfaceVariant)

                // The ASCII keyboard with autocorrect off keeps the ID exactly as typed, and Next
                // moves focus to the password field.
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 24.dp),
                    label = { Text("아이디") },
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Next,
                    ),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("비밀번호") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { submit() }),
                    singleLine = true,
                )

                // 로그인 유지 체크박스 — 로그인 유지를 지원하는 경우에만 표시합니다.
                if (persistence != null) {
                    // The whole row is the toggle target, so tapping the label flips keep as well.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .toggleable(value = keep, role = Role.Checkbox, onValueChange = { keep = it }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null callback makes the checkbox display-only, so the row's toggleable
                        // is the single handler and a tap is not applied twice.
                        Checkbox(checked = keep, onCheckedChange = null)
                        Text("로그인 유지", Modifier.padding(start = 8.dp))
                    }
                }

                // Shown only after a failed attempt, with the message produced by userMessage.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center) }

                Button(
                    onClick = ::submit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = !busy && username.isNotBlank() && password.isNotEmpty(),
                ) {
                    if (busy) {
                        // The fixed 48dp button height keeps the layout steady while the label is
                        // swapped for this spinner.
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        Text("로그인")
                    }
                }

                Text(
                    policyNotice(MaterialTheme.colorScheme.primary),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                    // runCatching discards any exception from openUri, so a device that cannot
                    // open the page leaves the screen unchanged instead of crashing.
                    TextButton(onClick = { runCatching { uriHandler.openUri(REGISTER_URL) } }) {
                        Text("회원 가입")
                    }
                    TextButton(onClick = { runCatching { uriHandler.openUri(FIND_PASSWORD_URL) } }) {
                        Text("비밀번호 찾기")
                    }
                }
            }
        }
    }
}

/**
 * Builds the consent sentence with two tappable spans. Each LinkAnnotation.Url is opened by Text
 * when tapped and drawn in linkColor with an underline, while the surrounding plain text keeps the
 * caller's colour.
 */
private fun policyNotice(linkColor: Color): AnnotatedString {
    val linkStyle = TextLinkStyles(
        style = SpanStyle(
            color = linkColor,
            textDecoration = TextDecoration.Underline,
        ),
    )
    return buildAnnotatedString {
        append("로그인하면 ")
        withLink(LinkAnnotation.Url(TERMS_URL, linkStyle)) {
            append("서비스 이용약관")
        }
        // Plain connecting text between the two links; the closing append completes the sentence
        // after the second link.
        append("과 ")
        withLink(LinkAnnotation.Url(COMMUNITY_URL, linkStyle)) {
            append("커뮤니티 운영정책")
        }
        append("에 동의하는 것으로 봐요.")
    }
}
