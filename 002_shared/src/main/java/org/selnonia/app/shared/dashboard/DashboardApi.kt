/*
 * Fetches dashboard data through the shared HTTP client of TtcApi: the signed-in account's
 * subscriptions and today's activity records. Each call reads the body as text, throws through
 * toApiException on a non-success status, and unwraps the list from an ApiEnvelope. A blank body
 * or missing data gives an empty list.
 */
package org.selnonia.app.shared.dashboard

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.api.ApiEnvelope
import org.selnonia.app.shared.api.apiJson
import org.selnonia.app.shared.api.toApiException

class DashboardApi(private val api: TtcApi) {

    /** Subscriptions of the current account that have no site or belong to this client's site;
     *  empty when nobody is signed in. */
    suspend fun subscriptions(): List<SubscriptionInfo> {
        val acct = api.session.current ?: return emptyList()
        val response = api.http.get("/v1/subscription/getSubscriptionByAccountId") { parameter("id", acct.accountId) }
        val text = response.bodyAsText()
        // The status is checked before decoding, so an error body is never parsed as an envelope.
        if (!response.status.isSuccess()) throw toApiException(response.status.value, text)
        val list: SubscriptionList? =
            if (text.isBlank()) null else apiJson.decodeFromString<ApiEnvelope<SubscriptionList>>(text).data

        return (list?.list ?: emptyList()).filter { it.sub == null || it.sub == api.client.site }
    }

    /** Today's activity records for the current account. */
    suspend fun todayRecords(): List<TodayRecord> {
        // Only page 1 is requested with size 999, so at most 999 records are returned.
        val response = api.http.get("/v1/activity-record/getTodayMyActivityRecordList") { parameter("page", 1); parameter("size", 999) }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw toApiException(response.status.value, text)
        val list: TodayRecordList? =
            if (text.isBlank()) null else apiJson.decodeFromString<ApiEnvelope<TodayRecordList>>(text).data
        return list?.list ?: emptyList()
    }
}
