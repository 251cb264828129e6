// Stand-in for the app's backend: subscriptions, the activity plan, today's records, proofs, excuses and stats.
package org.selnonia.app.stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.Serializable
import java.time.LocalDate
import kotlin.math.roundToInt

@Serializable
class PlanRefReply(val id: Long?, val name: String?, val shortDescription: String?)

@Serializable
class SubscriptionReply(
    val id: Long, val sub: String, val name: String, val startDate: String, val endDate: String, val status: String,
    val membershipPlan: PlanRefReply?,
)

@Serializable
class SubscriptionListReply(val total: Long, val list: List<SubscriptionReply>)

/** ActivityRecord 와 대시보드의 TodayRecord 가 함께 읽는 모양. */
@Serializable
class RecordReply(
    val id: Long, val recordDate: String, val activityGroupTitle: String, val activityTitle: String,
    val activityRequired: Boolean, val activityDescription: String?, val status: String, val requiredCount: Int,
    val proofCount: Int, val windowStartAt: String, val windowEndAt: String, val excuseRecommendAt: String,
    val excuseDeadlineAt: String, val excuseText: String?, val submittedAt: String?, val judgedAt: String?,
    val judgeReason: String?, val completed: Boolean,
)

@Serializable
class RecordListReply(val total: Long, val list: List<RecordReply>)

@Serializable
class RecordDetailReply(
    val id: Long, val recordDate: String, val activityGroupTitle: String, val activityTitle: String,
    val activityRequired: Boolean, val activityDescription: String?, val planName: String?, val status: String,
    val requiredCount: Int, val windowStartAt: String, val windowEndAt: String, val excuseDeadlineAt: String,
    val excuseText: String?, val judgeReason: String?, val canSubmitProof: Boolean, val canSubmitExcuse: Boolean,
    val proofs: List<Proof>, val events: List<RecordEvent>,
)

@Serializable
class SummaryDay(val date: String, val result: String, val total: Int, val requiredTotal: Int, val requiredPassed: Int)

@Serializable
class SummaryReply(
    val dateFrom: String, val dateTo: String, val days: List<SummaryDay>, val currentStreak: Int,
    val longestStreak: Int, val passDays: Int, val failDays: Int, val passRate: Double?,
)

@Serializable
class GuidePlanReply(val planName: String, val daysText: String, val windowText: String)

@Serializable
class GuideStatsReply(val days30: Int, val passed30: Int, val failed30: Int, val passRate30: Double?, val streak: Int)

@Serializable
class GuideActivityReply(val id: Long, val title: String, val description: String?, val required: Boolean, val stats: GuideStatsReply)

@Serializable
class GuideGroupReply(val id: Long?, val title: String, val description: String?, val activityType: String?, val activities: List<GuideActivityReply>)

@Serializable
class GuideReply(val plans: List<GuidePlanReply>, val groups: List<GuideGroupReply>)

@Serializable
class PersonalTopicReply(val allowed: Boolean, val topicId: Long?, val title: String, val max: Int, val activities: List<PersonalItem>)

@Serializable
class PersonalBody(val title: String, val about: String? = null, val how: String? = null, val required: Boolean = false)

@Serializable
class CaptureBody(val keyId: String, val assertion: String, val clientData: String)

@Serializable
class ProofUploadBody(
    val filePath: String, val fileName: String? = null, val fileSize: Long? = null, val fileType: String? = null,
    val description: String? = null, val capture: CaptureBody? = null,
)

@Serializable
class ProofBody(val text: String? = null, val uploads: List<ProofUploadBody> = emptyList())

@Serializable
class ExcuseBody(val text: String)

@Serializable
class ConsentReply(val consented: Boolean, val available: Boolean, val visible: Boolean, val text: String)

@Serializable
class PrepareReply(val created: Int, val total: Int)

val PASSED = setOf("APPROVED", "EXCUSED")
val FAILED = setOf("MISSED", "REJECTED")
val ACCEPTS_PROOF = setOf("PENDING", "SUBMITTED", "REJECTED", "ON_HOLD", "EXCUSE_SUBMITTED")
val ACCEPTS_EXCUSE = setOf("PENDING", "REJECTED", "ON_HOLD")
private val DAY_NAMES = listOf("월", "화", "수", "목", "금", "토", "일")

fun State.activeSubscription(a: Account): Subscription? = a.subscription?.takeIf { it.status == "ACTIVE" }

fun State.subscriptionReply(sub: Subscription) = SubscriptionReply(
    sub.id, "total", sub.name, sub.startDate, sub.endDate, sub.status,
    plan(sub.planId)?.let { PlanRefReply(it.id, it.name, it.shortDescription) },
)

/** 기한이 지난 제출 전 기록은 실패로 넘긴다(서버의 자동 판정). */
fun State.sweep(a: Account) {
    val nowIso = nowIso()
    records.filter { it.accountId == a.id && it.status == "PENDING" && it.excuseDeadlineAt <= nowIso }.forEach {
        it.events += RecordEvent(nextId(), it.status, "MISSED", "SYSTEM", null, "인증 시간이 지났어요.", nowIso)
        it.status = "MISSED"
        it.judgedAt = nowIso
        it.judgeReason = "인증 시간이 지났어요."
    }
}

fun State.myRecord(a: Account, id: Long): Record {
    sweep(a)
    return records.find { it.id == id && it.accountId == a.id } ?: notFound("기록을 찾을 수 없습니다.")
}

fun Record.reply() = RecordReply(
    id, recordDate, groupTitle, title, required, description, status, requiredCount, proofs.size,
    windowStartAt, windowEndAt, excuseRecommendAt, excuseDeadlineAt, excuseText, submittedAt, judgedAt, judgeReason,
    completed = status in PASSED,
)

fun State.canProof(a: Account, r: Record): Boolean {
    val nowIso = nowIso()
    return activeSubscription(a) != null && r.status in ACCEPTS_PROOF && nowIso >= r.windowStartAt && nowIso < r.windowEndAt
}

fun State.canExcuse(a: Account, r: Record): Boolean =
    activeSubscription(a) != null && r.status in ACCEPTS_EXCUSE && nowIso() < r.excuseDeadlineAt

fun State.detail(a: Account, r: Record) = RecordDetailReply(
    r.id, r.recordDate, r.groupTitle, r.title, r.required, r.description, r.planName, r.status, r.requiredCount,
    r.windowStartAt, r.windowEndAt, r.excuseDeadlineAt, r.excuseText, r.judgeReason,
    canProof(a, r), canExcuse(a, r), r.proofs, r.events,
)

fun State.changeStatus(r: Record, to: String, actor: String, name: String?, reason: String?) {
    r.events += RecordEvent(nextId(), r.status, to, actor, name, reason, nowIso())
    r.status = to
}

/** 하루의 결과: 필수 활동이 모두 인정·면제면 PASS, 지난 날이면 FAIL, 오늘이면 PENDING. */
fun dayResult(date: String, list: List<Record>): SummaryDay {
    val required = list.filter { it.required }.ifEmpty { list }
    val passed = required.count { it.status in PASSED }
    val result = when {
        passed == required.size -> "PASS"
        date < today().toString() || required.any { it.status in FAILED } -> "FAIL"
        else -> "PENDING"
    }
    return SummaryDay(date, result, list.size, list.count { it.required }, list.count { it.required && it.status in PASSED })
}

fun percent(passed: Int, failed: Int): Double? =
    if (passed + failed == 0) null else (passed * 1000.0 / (passed + failed)).roundToInt() / 10.0

fun Route.activityRoutes(s: Stub) {
    get("/v1/subscription/getSubscriptionByAccountId") {
        val a = s.me(call)
        val id = call.query("id")?.toLongOrNull() ?: a.id
        val reply = s.tx {
            val list = listOfNotNull(ownAccount(a, id).subscription).map { subscriptionReply(it) }
            SubscriptionListReply(list.size.toLong(), list)
        }
        call.ok(reply)
    }

    get("/v1/subscription/getMySubscription") {
        val a = s.me(call)
        val reply = s.tx { a.subscription?.let { subscriptionReply(it) } }
        if (reply == null) call.done() else call.ok(reply)
    }

    post("/v1/activity-record/prepare") {
        val a = s.me(call)
        val reply = s.tx {
            val sub = activeSubscription(a) ?: forbidden("이용 중인 구독이 없어 오늘 활동을 만들 수 없어요.")
            val plan = plan(sub.planId) ?: forbidden("구독에 활동 계획이 없어요.")
            val date = today()
            val ids = if (date.dayOfWeek.value in plan.days) {
                plan.groups.flatMap { g -> g.activities.map { it.id } } +
                    a.personal.filter { it.activated && a.personalActivity }.map { it.id }
            } else emptyList()
            val have = records.filter { it.accountId == a.id && it.recordDate == date.toString() }.map { it.activityId }.toSet()
            val created = ids.filter { it !in have }.mapNotNull { newRecord(a, plan, date, it) }
            PrepareReply(created.size, have.size + created.size)
        }
        call.ok(reply)
    }

    get("/v1/activity-record/getTodayMyActivityRecordList") {
        val a = s.me(call)
        val page = call.intQuery("page", 0)
        val size = call.intQuery("size", 200)
        val reply = s.tx {
            sweep(a)
            val list = records.filter { it.accountId == a.id && it.recordDate == today().toString() }.sortedByDescending { it.id }
            RecordListReply(list.size.toLong(), list.page(activityOffset(page, size), size).map { it.reply() })
        }
        call.ok(reply)
    }

    get("/v1/activity-record/getMyActivityRecordList") {
        val a = s.me(call)
        val from = call.query("dateFrom")?.take(10)
        val to = call.query("dateTo")?.take(10)
        val page = call.intQuery("page", 1)
        val size = call.intQuery("size", 30)
        val reply = s.tx {
            sweep(a)
            val list = records.filter {
                it.accountId == a.id && (from == null || it.recordDate >= from) && (to == null || it.recordDate <= to)
            }.sortedWith(compareByDescending<Record> { it.recordDate }.thenByDescending { it.id })
            RecordListReply(list.size.toLong(), list.page(activityOffset(page, size), size).map { it.reply() })
        }
        call.ok(reply)
    }

    get("/v1/activity-record/getMySummary") {
        val a = s.me(call)
        val to = call.query("dateTo")?.take(10) ?: today().toString()
        val from = call.query("dateFrom")?.take(10) ?: LocalDate.parse(to).minusDays(29).toString()
        val reply = s.tx {
            sweep(a)
            val days = records.filter { it.accountId == a.id && it.recordDate in from..to }
                .groupBy { it.recordDate }.toSortedMap().map { (date, list) -> dayResult(date, list) }
            val judged = days.filter { it.result != "PENDING" }
            var longest = 0
            var run = 0
            judged.forEach { run = if (it.result == "PASS") run + 1 else 0; longest = maxOf(longest, run) }
            val current = judged.reversed().takeWhile { it.result == "PASS" }.size
            val pass = judged.count { it.result == "PASS" }
            val fail = judged.size - pass
            SummaryReply(from, to, days, current, longest, pass, fail, percent(pass, fail))
        }
        call.ok(reply)
    }

    get("/v1/activity-record/proof-rule") {
        s.me(call)
        call.ok(s.tx { proofRule })
    }

    get("/v1/activity-record/getMyActivityGuide") {
        val a = s.me(call)
        val reply = s.tx {
            sweep(a)
            val plan = activeSubscription(a)?.let { plan(it.planId) }
            val since = today().minusDays(30).toString()
            val mine = records.filter { it.accountId == a.id && it.recordDate >= since }
            fun stats(activityId: Long): GuideStatsReply {
                val list = mine.filter { it.activityId == activityId && (it.status in PASSED || it.status in FAILED) }
                    .sortedBy { it.recordDate }
                val passed = list.count { it.status in PASSED }
                val failed = list.size - passed
                val streak = list.reversed().takeWhile { it.status in PASSED }.size
                return GuideStatsReply(list.size, passed, failed, percent(passed, failed), streak)
            }
            val groups = plan?.groups.orEmpty().map { g ->
                GuideGroupReply(g.id, g.title, g.description, g.activityType, g.activities.map {
                    GuideActivityReply(it.id, it.title, State.describe(it.about, it.how), it.required, stats(it.id))
                })
            }
            val personal = a.personal.filter { it.activated }.takeIf { it.isNotEmpty() && a.personalActivity }?.let { items ->
                GuideGroupReply(null, State.PERSONAL_GROUP, "내가 정한 활동이에요.", "PERSONAL", items.map {
                    GuideActivityReply(it.id, it.title, State.describe(it.about, it.how), it.required, stats(it.id))
                })
            }
            val plans = listOfNotNull(plan).map { p ->
                val days = if (p.days.size == 7) "매일" else p.days.sorted().joinToString("·") { DAY_NAMES[it - 1] }
                GuidePlanReply(p.name, days, if (p.windowStart == p.windowEnd) "종일" else "${p.windowStart}~${p.windowEnd}")
            }
            GuideReply(plans, groups + listOfNotNull(personal))
        }
        call.ok(reply)
    }

    get("/v1/activity-record/{recordId}") {
        val a = s.me(call)
        val id = call.longParam("recordId")
        call.ok(s.tx { detail(a, myRecord(a, id)) })
    }

    get("/v1/activity-example/record/{recordId}") {
        val a = s.me(call)
        val id = call.longParam("recordId")
        val reply = s.tx {
            val r = myRecord(a, id)
            plans.flatMap { it.groups }.flatMap { it.activities }.find { it.id == r.activityId }?.examples.orEmpty()
        }
        call.ok(reply)
    }

    post("/v1/activity-record/{recordId}/proof") {
        val a = s.me(call)
        val id = call.longParam("recordId")
        val body = call.body<ProofBody>()
        s.tx {
            val r = myRecord(a, id)
            if (activeSubscription(a) == null) forbidden("이용 중인 구독이 없어요.")
            if (r.status !in ACCEPTS_PROOF) badRequest("이미 판정이 끝난 기록이에요.")
            val nowIso = nowIso()
            if (nowIso < r.windowStartAt || nowIso >= r.windowEndAt) badRequest("지금은 인증 시간이 아니에요.")
            val text = body.text?.trim()?.takeIf { it.isNotEmpty() }
            if (text == null && body.uploads.isEmpty()) badRequest("인증 내용을 쓰거나 파일을 올려 주세요.")
            val files = body.uploads.map { u ->
                val up = uploads[u.filePath]?.takeIf { it.ownerId == a.id } ?: badRequest("올린 파일을 찾을 수 없어요.")
                ProofFile("/files/${up.path}", u.fileName ?: up.fileName, u.fileType ?: up.path.substringAfterLast('.'), up.bytes.size.toLong())
            }
            r.proofs += Proof(nextId(), text, nowIso, files)
            if (r.status != "SUBMITTED") changeStatus(r, "SUBMITTED", "MEMBER", a.displayName, null)
            r.submittedAt = nowIso
        }
        call.done()
    }

    delete("/v1/activity-record/proof/{proofId}") {
        val a = s.me(call)
        val id = call.longParam("proofId")
        s.tx {
            sweep(a)
            val r = records.find { it.accountId == a.id && it.proofs.any { p -> p.id == id } } ?: notFound("인증을 찾을 수 없어요.")
            if (r.status !in ACCEPTS_PROOF) badRequest("판정이 끝난 기록의 인증은 지울 수 없어요.")
            r.proofs.removeIf { it.id == id }
            if (r.proofs.isEmpty() && r.status == "SUBMITTED") changeStatus(r, "PENDING", "MEMBER", a.displayName, "인증을 지웠어요.")
        }
        call.done()
    }

    post("/v1/activity-record/{recordId}/excuse") {
        val a = s.me(call)
        val id = call.longParam("recordId")
        val body = call.body<ExcuseBody>()
        s.tx {
            val r = myRecord(a, id)
            if (!canExcuse(a, r)) badRequest("지금은 사유를 낼 수 없는 기록이에요.")
            val text = body.text.trim().takeIf { it.isNotEmpty() } ?: badRequest("사유를 입력해 주세요.")
            r.excuseText = text
            changeStatus(r, "EXCUSE_SUBMITTED", "MEMBER", a.displayName, text)
        }
        call.done()
    }

    get("/v1/review-consent/record/{recordId}") {
        val a = s.me(call)
        val id = call.longParam("recordId")
        call.ok(s.tx { consent(myRecord(a, id)) })
    }

    post("/v1/review-consent/record/{recordId}") {
        val a = s.me(call)
        val id = call.longParam("recordId")
        val reply = s.tx {
            val r = myRecord(a, id)
            if (!consent(r).available) fail(HttpStatusCode.Conflict, "인정된 기록만 후기로 공개할 수 있어요.")
            r.consent = true
            consent(r)
        }
        call.ok(reply)
    }

    delete("/v1/review-consent/record/{recordId}") {
        val a = s.me(call)
        val id = call.longParam("recordId")
        val reply = s.tx {
            val r = myRecord(a, id)
            r.consent = false
            consent(r)
        }
        call.ok(reply)
    }

    get("/v1/activity-personal") {
        val a = s.me(call)
        call.ok(s.tx { personalTopic(a) })
    }

    post("/v1/activity-personal") {
        val a = s.me(call)
        val body = call.body<PersonalBody>()
        s.tx {
            if (!personalTopic(a).allowed) forbidden("지금 플랜에서는 전용 활동을 만들 수 없어요.")
            if (a.personal.size >= a.personalMax) fail(HttpStatusCode.Conflict, "전용 활동은 ${a.personalMax}개까지 만들 수 있어요.")
            val title = body.title.trim().takeIf { it.isNotEmpty() } ?: badRequest("활동 이름을 입력해 주세요.")
            a.personal += PersonalItem(nextId(), title, body.about?.trim(), body.how?.trim(), body.required)
        }
        call.done()
    }

    put("/v1/activity-personal/{id}") {
        val a = s.me(call)
        val id = call.longParam("id")
        val body = call.body<PersonalBody>()
        s.tx {
            val item = a.personal.find { it.id == id } ?: notFound("활동을 찾을 수 없어요.")
            item.title = body.title.trim().takeIf { it.isNotEmpty() } ?: badRequest("활동 이름을 입력해 주세요.")
            item.about = body.about?.trim()
            item.how = body.how?.trim()
            item.required = body.required
        }
        call.done()
    }

    delete("/v1/activity-personal/{id}") {
        val a = s.me(call)
        val id = call.longParam("id")
        s.tx { if (!a.personal.removeIf { it.id == id }) notFound("활동을 찾을 수 없어요.") }
        call.done()
    }
}

/** 활동 목록은 page 0 과 1 을 모두 첫 페이지로 본다. */
fun activityOffset(page: Int, size: Int): Int = (page - 1).coerceAtLeast(0) * size

fun State.personalTopic(a: Account) = PersonalTopicReply(
    allowed = a.personalActivity && activeSubscription(a) != null,
    topicId = if (a.personalActivity) a.id else null,
    title = State.PERSONAL_GROUP,
    max = a.personalMax,
    activities = a.personal,
)

/** 후기 공개: 회고(인증 글)가 있는 기록에 보이고, 인정된 기록만 켤 수 있다. */
fun consent(r: Record) = ConsentReply(
    consented = r.consent,
    available = r.status == "APPROVED",
    visible = r.proofs.any { !it.text.isNullOrBlank() },
    text = if (r.status == "APPROVED") "이름 없이 다른 회원에게 후기로 보여요." else "인정된 기록만 후기로 공개할 수 있어요.",
)
