/*
 * Connects chat test models to the socket and observes what reaches them. chatMember logs in, then
 * pushes probe events until the server reports a delivery, so each test starts with the socket
 * open. push posts raw JSON to one account's sockets through the server's event endpoint.
 * socketLog collects a model's socket events in the background, and assertAbove compares on-screen
 * positions.
 */
package org.selnonia.app.ui.chat

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.selnonia.app.shared.socket.SocketEvent
import org.selnonia.app.stub.RunningStub
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.PASSWORD
import org.selnonia.app.ui.model
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertTrue

/** A model logged in as [username] whose socket is already connected, so no live event is missed. */
fun RunningStub.chatMember(username: String): AppModel = model().also { m ->
    runBlocking { m.login(username, PASSWORD) }
    // Ten seconds for the socket to connect before the check fails.
    val end = System.currentTimeMillis() + 10_000
    // The reply must report at least one delivery: the digit after "delivered": must be 1 to 9, so
    // 0 keeps waiting. A null accountId also keeps the loop going.
    while (m.accountId?.let { Regex("\"delivered\":[1-9]").containsMatchIn(push(it, """{"type":"probe"}""")) } != true) {
        check(System.currentTimeMillis() < end) { "socket of $username never connected" }
        Thread.sleep(50)
    }
}

/** Pushes [json] as is to the account's open sockets (the stand-in's own `/stub/events`); the reply text. */
fun RunningStub.push(accountId: Long, json: String): String =
    HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI("$baseUrl/stub/events/$accountId")).POST(HttpRequest.BodyPublishers.ofString(json)).build(),
        HttpResponse.BodyHandlers.ofString(),
    ).body()

/** Every socket event [model] receives from now on. */
fun socketLog(model: AppModel): List<SocketEvent> = CopyOnWriteArrayList<SocketEvent>().also { log ->
    CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) { model.socketEvents.collect { log += it } }
}

/** Asserts that the node showing [upper] sits above the one showing [lower]. */
fun SemanticsNodeInteractionsProvider.assertAbove(upper: String, lower: String) {
    // Unclipped bounds still compare nodes that are partly scrolled out of view.
    val a = onNodeWithText(upper).getUnclippedBoundsInRoot().top
    val b = onNodeWithText(lower).getUnclippedBoundsInRoot().top
    assertTrue(a < b, "\"$upper\" ($a) should be above \"$lower\" ($b)")
}
