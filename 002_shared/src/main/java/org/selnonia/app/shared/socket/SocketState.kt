/*
 * Tracks which of four lifecycle stages the socket connection is in.
 */
package org.selnonia.app.shared.socket

/** 连接状态。 */
enum class SocketState {
    STOPPED, CONNECTING, CONNECTED,
    WAITING,
}
