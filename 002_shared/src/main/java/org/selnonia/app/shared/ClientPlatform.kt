package org.selnonia.app.shared

/** 클라이언트 플랫폼과 헤더에 실리는 그 코드. */
enum class ClientPlatform(val code: String) {
    IOS("ios"),
    ANDROID("android"),
    WINDOWS("windows"),
    MACOS("macos"),
}

expect fun currentPlatform(): ClientPlatform

/**
 * ClientInfo.userAgent uses the platform code instead if this throws.
 */
expect fun deviceDescription(): String
