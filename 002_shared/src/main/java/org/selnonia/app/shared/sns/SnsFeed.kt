/*
 * Enumerates timeline feed tabs, pairing each request path with its display title.
 */
package org.selnonia.app.shared.sns

/** 피드 탭 — `/v1/sns/timeline/{home|latest}`. */
enum class SnsFeed(val path: String, val title: String) {
    HOME("/v1/sns/timeline/home", "팔로잉"),
    LATEST("/v1/sns/timeline/latest", "최신"),
}
