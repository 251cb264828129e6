/*
 * Wraps the activity-record, activity-example, review-consent, personal-topic and subscription
 * endpoints over the HTTP client held by TtcApi; each method except the uploads sends one request
 * and turns its response into a model or a status check. Read calls share one pattern: read the
 * body as text, raise toApiException on a non-success status, handle a blank body with a default,
 * null or error, and otherwise decode an ApiEnvelope and take its data. Write calls send JSON
 * bodies and leave failure handling to ensureSuccess. Proof submission takes two steps: files go
 * up through the FileApi in files, and the returned UploadedFile values are then passed to
 * submitProof.
 */
package org.selnonia.app.shared.activity

import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.api.ApiEnvelope
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.api.apiJson
import org.selnonia.app.shared.api.ensureSuccess
import org.selnonia.app.shared.api.toApiException
import org.selnonia.app.shared.dashboard.SubscriptionInfo
import org.selnonia.app.shared.file.FileApi
import org.selnonia.app.shared.file.UploadSource
import org.selnonia.app.shared.file.UploadedFile

/**
 * 활동(출석) 기록 API. 응답은 `ApiEnvelope` 의 `data` 로 디코드하고,
 * 실패 상태 코드는 [toApiException] 으로 전파한다.
 */
class ActivityApi(private val api: TtcApi) {

    /** 내 활동 요약 `/v1/activity-record/getMySummary`. 본문이 비었거나 data 가 없으면 기본값. */
    suspend fun summary(dateFrom: String?, dateTo: String?): ActivitySummary {
        // Null dates are left out of the query string entirely rather than sent as empty values.
        val res = api.http.get("/v1/activity-record/getMySummary") {
            dateFrom?.let { parameter("dateFrom", it) }
            dateTo?.let { parameter("dateTo", it) }
        }
        // The body is read before the status check so the server's error text can be passed to
        // toApiException along with the status code.
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        // A blank body is caught before decoding because parsing an empty string as JSON would
        // fail; it gets the same default ActivitySummary as an envelope whose data is null.
        if (raw.isBlank()) return ActivitySummary()
        return apiJson.decodeFromString(ApiEnvelope.serializer(ActivitySummary.serializer().nullable), raw).data
            ?: ActivitySummary()
    }

    /** 상세 한 건 `/v1/activity-record/{id}`. 본문이 비었거나 data 가 없으면 404 로 던진다. */
    suspend fun detail(recordId: Long): ActivityRecordDetail {
        val res = api.http.get("/v1/activity-record/$recordId")
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        // Unlike summary, a missing record is an error: a blank body and a null data both raise a
        // 404 ApiException with the same message, so callers see one not-found case.
        if (raw.isBlank()) throw ApiException(404, "기록을 찾을 수 없습니다.")
        return apiJson.decodeFromString(ApiEnvelope.serializer(ActivityRecordDetail.serializer().nullable), raw).data
            ?: throw ApiException(404, "기록을 찾을 수 없습니다.")
    }

    /** 모범 사례 `activity-example/record/{recordId}` — 실패하면 빈 목록. */
    suspend fun examples(recordId: Long): List<ActivityExample> = runCatching {
        // Everything inside runCatching, including the exception raised here for a non-success
        // status and any decode failure, ends up as an empty list, so callers cannot tell an error
        // from a record with no examples.
        val res = api.http.get("/v1/activity-example/record/$recordId")
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        if (raw.isBlank()) null
        else apiJson.decodeFromString(ApiEnvelope.serializer(ListSerializer(ActivityExample.serializer())), raw).data
    }.getOrNull() ?: emptyList()

    /**
     * 증빙 파일 업로드 — 공용 [FileApi] 에 위임. 목적지는 `activity/{role}/{recordId}`
     * (role 이 없으면 `person`). 돌려받은 [UploadedFile] 을 [submitProof] 에 넘긴다.
     */
    suspend fun uploadProofFile(
        recordId: Long,
        role: String?,
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
    ): UploadedFile = files.upload(bytes, fileName, mimeType, "activity/${role ?: "person"}/$recordId")

    /** [UploadSource] 로 업로드 — [bytes] 경로와 동일 목적지. */
    suspend fun uploadProofFile(
        recordId: Long,
        role: String?,
        source: UploadSource,
        fileName: String,
        mimeType: String,
    ): UploadedFile = files.upload(source, fileName, mimeType, "activity/${role ?: "person"}/$recordId")

    /**
     * 증빙 텍스트 + 업로드된 파일 묶음 제출 `/v1/activity-record/{id}/proof`.
     * 업로드는 [uploadProofFile] 로 미리 끝내 [uploads] 로 넘긴다.
     */
    suspend fun submitProof(
        recordId: Long,
        text: String?,
        uploads: List<UploadedFile>,
        captures: Map<String, CaptureSignatureBody> = emptyMap(),
    ) {
        val res = api.http.post("/v1/activity-record/$recordId/proof") {
            contentType(ContentType.Application.Json)
            // Text is trimmed and blank text becomes null, so "   " is sent as no text rather than
            // an empty string.
            setBody(
                ProofBody(
                    text = text?.trim()?.takeIf { it.isNotEmpty() },
                    uploads = uploads.map {
                        // Each upload looks up its capture signature by filePath; a file with no
                        // entry in captures is sent with capture null, and entries whose key
                        // matches no upload are not sent.
                        ProofUploadBody(
                            it.filePath, it.fileName, it.fileSize, it.extension,
                            capture = captures[it.filePath],
                        )
                    },
                ),
            )
        }
        res.ensureSuccess()
    }

    /** 증빙 한 묶음 삭제 `/v1/activity-record/proof/{id}`. */
    suspend fun deleteProof(proofId: Long) {
        val res = api.http.delete("/v1/activity-record/proof/$proofId")
        res.ensureSuccess()
    }

    /** 사유서 제출 `/v1/activity-record/{id}/excuse`. */
    suspend fun submitExcuse(recordId: Long, text: String) {
        val res = api.http.post("/v1/activity-record/$recordId/excuse") {
            contentType(ContentType.Application.Json)
            // Excuse text is trimmed but, unlike proof text, an all-blank excuse is still sent as
            // an empty string.
            setBody(ExcuseBody(text.trim()))
        }
        res.ensureSuccess()
    }

    /** 게시동의 상태 `/v1/review-consent/record/{id}` 조회. 실패는 null. */
    suspend fun reviewConsent(recordId: Long): ReviewConsentState? = runCatching {
        // Any failure, from the status check or from decoding, becomes null, which is also the
        // result for a blank body, so a null here does not by itself mean consent is off.
        val res = api.http.get("/v1/review-consent/record/$recordId")
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        if (raw.isBlank()) null
        else apiJson.decodeFromString(ApiEnvelope.serializer(ReviewConsentState.serializer()), raw).data
    }.getOrNull()

    /**
     * 게시동의 ON/OFF — ON=POST {id} / OFF=DELETE {id}. 결과 상태를 돌려준다(본문이 비면 null).
     */
    suspend fun setReviewConsent(recordId: Long, consent: Boolean): ReviewConsentState? {
        // Turning consent on posts and turning it off deletes the same path; neither request
        // carries a body.
        val res = if (consent) api.http.post("/v1/review-consent/record/$recordId")
        else api.http.delete("/v1/review-consent/record/$recordId")
        val raw = res.bodyAsText()
        // Unlike reviewConsent, a failed toggle throws instead of becoming null, so a caller sees
        // errors when writing but not when reading.
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        return if (raw.isBlank()) null
        else apiJson.decodeFromString(ApiEnvelope.serializer(ReviewConsentState.serializer().nullable), raw).data
    }

    /** 증빙 규칙 `/v1/activity-record/proof-rule`. 실패하거나 data 가 없으면 기본값으로 폴백. */
    suspend fun proofRule(): ProofRule = runCatching {
        // A non-success status, a decode error or a blank body all fall back to a default
        // ProofRule instead of reaching the caller.
        val res = api.http.get("/v1/activity-record/proof-rule")
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        if (raw.isBlank()) null
        else apiJson.decodeFromString(ApiEnvelope.serializer(ProofRule.serializer()), raw).data
    }.getOrNull() ?: ProofRule()

    /** 증빙 제출 안내 `/v1/activity-record/getMyActivityGuide`. 없으면 기본값. */
    suspend fun guide(): MyActivityGuide {
        val res = api.http.get("/v1/activity-record/getMyActivityGuide")
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        // summary, guide, personal and history share one fallback: a blank body or null data gives
        // a default-constructed model instead of an error.
        if (raw.isBlank()) return MyActivityGuide()
        return apiJson.decodeFromString(ApiEnvelope.serializer(MyActivityGuide.serializer().nullable), raw).data
            ?: MyActivityGuide()
    }

    /** 개인 활동 주제 `/v1/activity-personal`. 없으면 기본값. */
    suspend fun personal(): PersonalActivityTopic {
        val res = api.http.get("/v1/activity-personal")
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        if (raw.isBlank()) return PersonalActivityTopic()
        return apiJson.decodeFromString(ApiEnvelope.serializer(PersonalActivityTopic.serializer().nullable), raw).data
            ?: PersonalActivityTopic()
    }

    /** 개인 활동 주제 추가(id=null, POST)/수정(id 지정, PUT) 저장. */
    suspend fun savePersonal(id: Long?, title: String, about: String?, how: String?, required: Boolean) {
        // The title is only trimmed, so an empty title is sent as an empty string, while blank
        // about and how become null.
        val body = PersonalActivityBody(
            title = title.trim(), about = about?.trim()?.takeIf { it.isNotEmpty() },
            how = how?.trim()?.takeIf { it.isNotEmpty() }, required = required,
        )
        // A null id creates a new topic by POST to the collection; a given id updates that topic
        // by PUT, with the same body either way.
        val res = if (id == null) {
            api.http.post("/v1/activity-personal") { contentType(ContentType.Application.Json); setBody(body) }
        } else {
            api.http.put("/v1/activity-personal/$id") { contentType(ContentType.Application.Json); setBody(body) }
        }
        res.ensureSuccess()
    }

    /** 개인 활동 주제 삭제. */
    suspend fun deletePersonal(id: Long) {
        val res = api.http.delete("/v1/activity-personal/$id")
        res.ensureSuccess()
    }

    /** 활동기록 준비 `/v1/activity-record/prepare`. 실패 상태는 [ensureSuccess] 가 던진다. */
    suspend fun prepare() {
        val res = api.http.post("/v1/activity-record/prepare")
        res.ensureSuccess()
    }

    /** 히스토리 페이징 `/v1/activity-record/getMyActivityRecordList` (날짜 범위 + 페이지). */
    suspend fun history(dateFrom: String?, dateTo: String?, page: Int, size: Int): ActivityRecordList {
        // Dates stay optional as in summary, but page and size are always sent exactly as passed.
        val res = api.http.get("/v1/activity-record/getMyActivityRecordList") {
            dateFrom?.let { parameter("dateFrom", it) }
            dateTo?.let { parameter("dateTo", it) }
            parameter("page", page)
            parameter("size", size)
        }
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        if (raw.isBlank()) return ActivityRecordList()
        return apiJson.decodeFromString(ApiEnvelope.serializer(ActivityRecordList.serializer().nullable), raw).data
            ?: ActivityRecordList()
    }

    /**
     * 오늘 목록 `/v1/activity-record/getTodayMyActivityRecordList` (page 0, size 200).
     * 응답의 `data.list` 를 꺼내 클라이언트에서 내림차순으로 정렬한다.
     */
    suspend fun today(): List<ActivityRecord> {
        // Only one page of up to 200 records is requested, so any records past the 200th are not
        // fetched.
        val res = api.http.get("/v1/activity-record/getTodayMyActivityRecordList") {
            parameter("page", 0)
            parameter("size", 200)
        }
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        // A blank body or null data gives an empty list rather than an error.
        val items = (if (raw.isBlank()) null
        else apiJson.decodeFromString(ApiEnvelope.serializer(ActivityRecordList.serializer()), raw).data)?.list
            ?: emptyList()
        // Sorting by id descending puts the highest ids first: ids 3, 7, 5 come back as 7, 5, 3.
        return items.sortedByDescending { it.id }
    }

    /** 현재 로그인 계정의 구독 `/v1/subscription/getMySubscription`. 본문이 비었거나 data 가 없으면 null. */
    suspend fun mySubscription(): SubscriptionInfo? {
        val res = api.http.get("/v1/subscription/getMySubscription")
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        // A blank body returns null without decoding, the same result as an envelope with null
        // data, so null does not separate the two.
        if (raw.isBlank()) return null
        return apiJson.decodeFromString(ApiEnvelope.serializer(SubscriptionInfo.serializer().nullable), raw).data
    }

    /** 파일 업로드 — 공용 FileApi 에 위임. */
    private val files = FileApi(api)
}
