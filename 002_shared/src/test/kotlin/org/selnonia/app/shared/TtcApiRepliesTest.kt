/*
 * Drives TtcApi through a Ktor MockEngine whose replies each test supplies as a lambda, logging
 * every request's method, path and Authorization header into calls. The tests check that login
 * needs the id and both tokens, and that errors carry the HTTP status with the server message or a
 * default. They also check that a 401 earns exactly one refresh and one retry, which refresh
 * replies sign out, and that logout clears the session even when the server fails.
 */
package org.selnonia.app.shared

import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.auth.AuthState
import org.selnonia.app.shared.auth.AuthTokens
import org.selnonia.app.shared.storage.MemorySecureStore

/** Replies the stand-in never gives: malformed bodies, missing tokens, a server that keeps refusing. */
class TtcApiRepliesTest {

    /**
     * Starts empty for each test method; the refresh test clears it between rounds.
     */
    private val calls = mutableListOf<String>()

    private fun api(reply: MockRequestHandleScope.(HttpRequestData) -> HttpResponseData) = TtcApi(
        "http://127.0.0.1", testClient, MemorySecureStore(),
        MockEngine { request ->
            calls += "${request.method.value} ${request.url.encodedPath} ${request.headers[HttpHeaders.Authorization]}"
            reply(request)
        },
    )

    private fun MockRequestHandleScope.json(body: String, status: HttpStatusCode = HttpStatusCode.OK) =
        respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))

    /**
     * Saves the bundle directly instead of logging in, so the session starts with a1 and r1.
     */
    private fun TtcApi.signedIn(access: String = "a1", refresh: String = "r1") =
        apply { session.save(AuthTokens(1, "member1", access, refresh)) }

    @Test
    fun loginReplyWithoutTokensFails() = runBlocking {
        // The bodies lack, in turn, the access token, the refresh token, the id, and data
        // altogether; each must fail with 500 and stay signed out.
        for (data in listOf("""{"id":1,"refreshToken":"r"}""", """{"id":1,"accessToken":"a"}""", """{"accessToken":"a","refreshToken":"r"}""", "null")) {
            val api = api { json("""{"status":200,"data":$data}""") }
            assertEquals(500, assertFailsWith<ApiException>(data) { api.login("member1", "pass1234") }.status)
            assertEquals(AuthState.LoggedOut, api.session.state.value)
        }
        val api = api { json("""{"data":{"id":4,"accessToken":"a","refreshToken":"r"}}""") }
        // Success needs no status field; the username is trimmed and the id comes from data.
        assertEquals(AuthTokens(4, "member1", "a", "r"), api.login(" member1 ", "pw"))
        assertEquals(AuthState.LoggedIn(4, "member1"), api.session.state.value)
    }

    @Test
    fun errorsCarryTheHttpStatusAndTheServerMessageOrTheDefault() = runBlocking {
        suspend fun failure(status: HttpStatusCode, body: String) =
            assertFailsWith<ApiException> { api { json(body, status) }.features() }
        // The HTTP status decides, not the body's status field: 403 here, not 200.
        val e = failure(HttpStatusCode.Forbidden, """{"status":200,"message":"권한이 없습니다."}""")
        assertEquals(403, e.status)
        assertEquals("권한이 없습니다.", e.message)
        // A non-JSON body and a blank message both fall back to ApiException.UNKNOWN.
        assertEquals(ApiException.UNKNOWN, failure(HttpStatusCode.BadGateway, "<html>bad gateway</html>").message)
        assertEquals(ApiException.UNKNOWN, failure(HttpStatusCode.BadRequest, """{"message":"  "}""").message)
        // A blank or data-less success is an empty profile, not an error.
        assertNull(api { json("") }.me().username)
        assertNull(api { json("""{"status":200}""") }.me().username)
    }

    @Test
    fun refreshesOnceAfter401AndRetriesWithTheNewToken() = runBlocking {
        // Either way the retry is the last request: a second 401 is reported as is, without
        // another refresh.
        for (acceptNew in listOf(true, false)) {
            calls.clear()
            val api = api { req ->
                when {
                    req.url.encodedPath == "/v1/auth/refresh" -> json("""{"data":{"accessToken":"a2"}}""")
                    acceptNew && req.headers[HttpHeaders.Authorization] == "Bearer a2" -> json("""{"data":{"username":"member1"}}""")
                    else -> json("""{"message":"만료"}""", HttpStatusCode.Unauthorized)
                }
            }.signedIn()
            if (acceptNew) assertEquals("member1", api.me().username)
            else assertEquals(401, assertFailsWith<ApiException> { api.me() }.status)
            // The refresh call carries no bearer.
            assertEquals(
                listOf("GET /v1/auth/me Bearer a1", "POST /v1/auth/refresh null", "GET /v1/auth/me Bearer a2"),
                calls,
            )
            // The refresh reply without a refresh token keeps the old one.
            assertEquals(AuthTokens(1, "member1", "a2", "r1", "main"), api.session.current)
        }
    }

    @Test
    fun refreshWithoutAccessTokenSignsOutButAServerErrorKeepsTheSession() = runBlocking {
        // An empty reply and one with only a refresh token both lack an access token; the session
        // signs out and the original 401 is thrown.
        for (reply in listOf("", """{"data":{"refreshToken":"r2"}}""")) {
            val api = api { req ->
                if (req.url.encodedPath == "/v1/auth/refresh") json(reply)
                else json("{}", HttpStatusCode.Unauthorized)
            }.signedIn()
            assertEquals(401, assertFailsWith<ApiException>(reply) { api.me() }.status)
            assertEquals(AuthState.LoggedOut, api.session.state.value, reply)
        }
        val api = api { req ->
            if (req.url.encodedPath == "/v1/auth/refresh") json("{}", HttpStatusCode.ServiceUnavailable)
            else json("{}", HttpStatusCode.Unauthorized)
        }.signedIn()
        // A refresh that fails with 503 is thrown as is and leaves a1 in place.
        assertEquals(503, assertFailsWith<ApiException> { api.me() }.status)
        assertEquals("a1", api.session.accessToken)
    }

    @Test
    fun failedLogoutStillClearsTheLocalSession() = runBlocking {
        val api = api { json("""{"message":"서버 오류"}""", HttpStatusCode.InternalServerError) }.signedIn()
        assertEquals("서버 오류", assertFailsWith<ApiException> { api.logout() }.message)
        assertEquals(AuthState.LoggedOut, api.session.state.value)
        // Logout is sent once with the bearer, and the local session is cleared anyway.
        assertEquals(listOf("POST /v1/auth/logout Bearer a1"), calls)
    }
}
