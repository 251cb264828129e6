/*
 * Sends the push token to one backend path, using POST to add it and DELETE to drop it. Both calls
 * carry the same JSON body, which pairs the token with the session's device id.
 */
package org.selnonia.app.shared.push

import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.api.ensureSuccess

/**
 * Registers and unregisters the device's push token with the backend.
 */
class PushApi(private val api: TtcApi) {
    suspend fun register(token: String) {
        // Nothing to send while no session is active.
        if (api.session.current == null) return
        api.http.post("/v1/firebase/token") {
            contentType(ContentType.Application.Json)
            setBody(PushTokenBody(deviceId = api.session.deviceId, token = token))
        }.ensureSuccess()
    }

    suspend fun unregister(token: String) {
        // As in register, the call returns without error and sends no request when no session is
        // current, so the backend keeps any token it already holds.
        if (api.session.current == null) return
        api.http.delete("/v1/firebase/token") {
            contentType(ContentType.Application.Json)
            setBody(PushTokenBody(deviceId = api.session.deviceId, token = token))
        }.ensureSuccess()
    }
}
