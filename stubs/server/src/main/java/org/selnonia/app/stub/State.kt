// Stand-in for the app's backend: the in-memory state, seeded from a JSON data file (seed.json).
package org.selnonia.app.stub

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import java.io.File
import java.time.LocalDate

// ---- 계정

@Serializable
data class RoleRow(val id: Long, val name: String, val description: String? = null)

@Serializable
data class Permission(val subject: String, val actions: List<String> = emptyList())

/** 필드 이름은 클라이언트의 SnsCapabilities 그대로. */
@Serializable
data class SnsCaps(
    val enforce: Boolean = false, val staff: Boolean = false, val basic: Boolean = false, val media: Boolean = false,
    val longPost: Boolean = false, val insight: Boolean = false, val restricted: Boolean = false,
    val maxChars: Int = 280, val maxMedia: Int = 4, val hasProfile: Boolean = false,
    val suspendedUntil: String? = null,
)

/** 필드 이름은 클라이언트의 ChatCapabilities 그대로. */
@Serializable
data class ChatCaps(
    val enabled: Boolean = true, val enforce: Boolean = false, val staff: Boolean = false, val direct: Boolean = true,
    val group: Boolean = true, val attachment: Boolean = true,
)

@Serializable
class Subscription(
    val id: Long, val name: String, var status: String, var startDate: String, var endDate: String,
    val planId: Long? = null,
)

@Serializable
class AiSetting(val available: Boolean = true, val dailyQuota: Int = 5)

/** 알림 설정 한 줄. 필드 이름은 클라이언트의 NotificationSetting 그대로. */
@Serializable
data class NotificationRow(
    val id: Long, val code: String? = null, val title: String? = null, val description: String? = null,
    val admin: Boolean? = null, val email: Boolean = false, val browser: Boolean = false, val app: Boolean = false,
    val customized: Boolean = false,
)

/** 내 전용 활동. 필드 이름은 클라이언트의 PersonalActivityItem 그대로. */
@Serializable
class PersonalItem(
    val id: Long, var title: String = "", var about: String? = null, var how: String? = null,
    var required: Boolean = false, var activated: Boolean = true,
)

@Serializable
class Account(
    val id: Long,
    val username: String,
    val password: String,
    val email: String? = null,
    val displayName: String,
    val roles: List<String> = emptyList(),
    val permissions: List<Permission> = emptyList(),
    val features: List<String> = emptyList(),
    val sns: SnsCaps = SnsCaps(),
    val chat: ChatCaps = ChatCaps(),
    val personalActivity: Boolean = false,
    val personalMax: Int = 20,
    var subscription: Subscription? = null,
    val ai: AiSetting = AiSetting(available = false, dailyQuota = 0),
    /** 템플릿과 다른 알림 설정(id 로 덮어쓴다). */
    var notifications: List<NotificationRow> = emptyList(),
    val personal: MutableList<PersonalItem> = mutableListOf(),
    var chatNameSource: String = "SNS",
    var chatNickname: String? = null,
    var deactivated: Boolean = false,
    /** 게시판 이용 제한(모든 게시판에 걸린다). */
    val boardRestriction: RestrictionReply? = null,
) {
    val staff: Boolean get() = roles.any { it == "OWNER" || it == "EMPLOYEE" }
}

// ---- 활동

@Serializable
data class Example(
    val id: Long, val kind: String? = null, val imageUrl: String? = null, val text: String? = null,
    val source: String? = null,
)

@Serializable
class PlanActivity(
    val id: Long, val title: String, val about: String? = null, val how: String? = null,
    val required: Boolean = false, val requiredCount: Int = 1, val examples: List<Example> = emptyList(),
)

@Serializable
class PlanGroup(
    val id: Long, val title: String, val description: String? = null, val activityType: String? = null,
    val activities: List<PlanActivity> = emptyList(),
)

@Serializable
class Plan(
    val id: Long,
    val name: String,
    val shortDescription: String? = null,
    /** 활동하는 요일, 1 = 월 … 7 = 일. */
    val days: List<Int> = listOf(1, 2, 3, 4, 5, 6, 7),
    val windowStart: String = "06:00",
    val windowEnd: String = "23:00",
    val groups: List<PlanGroup> = emptyList(),
)

/** 시드의 지난 기록: day 는 오늘 기준 며칠 전(음수). */
@Serializable
class SeedRecord(
    val accountId: Long, val day: Int, val activityId: Long, val status: String, val text: String? = null,
    val image: String? = null,
)

@Serializable
data class ProofFile(val fileUrl: String?, val fileName: String?, val fileType: String?, val fileSize: Long?)

@Serializable
class Proof(val id: Long, val text: String?, val createdAt: String, val uploads: List<ProofFile>)

@Serializable
class RecordEvent(
    val id: Long, val fromStatus: String?, val toStatus: String?, val actorType: String, val actorName: String?,
    val reason: String?, val createdAt: String,
)

class Record(
    val id: Long, val accountId: Long, val recordDate: String, val activityId: Long, val groupTitle: String,
    val title: String, val required: Boolean, val description: String?, val planName: String?, val requiredCount: Int,
    val windowStartAt: String, val windowEndAt: String, val excuseRecommendAt: String, val excuseDeadlineAt: String,
) {
    var status = "PENDING"
    var excuseText: String? = null
    var submittedAt: String? = null
    var judgedAt: String? = null
    var judgeReason: String? = null
    var consent = false
    val proofs = mutableListOf<Proof>()
    val events = mutableListOf<RecordEvent>()
}

@Serializable
class ProofRuleRow(val blockOutsideWindow: Boolean = false, val captureSlackMinutes: Int = 0)

// ---- 게시판

@Serializable
class Category(
    val key: String,
    val name: String,
    val orderSeq: Int = 0,
    val dashboard: Boolean = false,
    val public: Boolean = false,
    val onlyRole: Boolean? = null,
    val targetRoles: List<String> = emptyList(),
    val onlyDomain: Boolean? = null,
    val targetDomains: List<String> = emptyList(),
    /** 비어 있으면 읽을 수 있는 회원 누구나 글·댓글을 쓴다. */
    val writeRoles: List<String> = emptyList(),
)

/** 필드 이름은 클라이언트의 UploadFile 그대로. */
@Serializable
data class BoardFile(
    val id: Long? = null, val fileName: String? = null, val fileUrl: String? = null, val downloadUrl: String? = null,
    val fileSize: Long? = null, val fileType: String? = null,
)

@Serializable
class Post(
    val id: Long,
    val category: String,
    val subject: String,
    /** ProseMirror 문서(객체) 또는 평문. */
    val content: JsonElement,
    val authorId: Long,
    val pinned: Boolean = false,
    val hidden: Boolean = false,
    var viewCount: Long = 0,
    var createdAt: String,
    val files: List<BoardFile> = emptyList(),
    val likes: MutableSet<Long> = mutableSetOf(),
    val scraps: MutableSet<Long> = mutableSetOf(),
)

@Serializable
class Comment(
    val id: Long, val postId: Long, val authorId: Long, val content: String, val parentId: Long? = null,
    var createdAt: String, var deleted: Boolean = false, val hidden: Boolean = false,
)

// ---- 채팅

@Serializable
class Member(
    val accountId: Long, val role: String = "MEMBER", var lastReadMessageId: Long? = null, var leftAt: String? = null,
    var pinned: Boolean = false,
)

@Serializable
class Room(
    val id: Long, val type: String = "DIRECT", val title: String? = null, val members: MutableList<Member>,
)

@Serializable
class Message(
    val id: Long,
    val roomId: Long,
    val senderId: Long? = null,
    val type: String = "TEXT",
    val content: String? = null,
    /** 첨부 JSON 배열을 문자열로(클라이언트가 그렇게 읽는다). */
    val file: String? = null,
    val replyToId: Long? = null,
    var createdAt: String,
    var deleted: Boolean = false,
)

// ---- SNS

@Serializable
class SnsProfileRow(
    val accountId: Long, var handle: String, var displayName: String? = null, var bio: String? = null,
    val location: String? = null, val website: String? = null, val avatarUrl: String? = null,
    val headerUrl: String? = null, val privateAccount: Boolean = false,
)

@Serializable
class Follow(val from: Long, val to: Long)

@Serializable
class SnsPostRow(
    val id: Long, val authorId: Long, val type: String = "POST", val content: String? = null,
    val mediaIds: List<Long> = emptyList(), val replyToPostId: Long? = null, val rootPostId: Long? = null,
    val repostOfId: Long? = null, val quotedId: Long? = null, val rating: String = "GENERAL", var createdAt: String,
    var views: Long = 0, var deleted: Boolean = false, val hidden: Boolean = false,
    val likes: MutableSet<Long> = mutableSetOf(),
)

@Serializable
class SnsMediaRow(
    val id: Long, val ownerId: Long, val filePath: String, val fileName: String? = null, val fileSize: Long = 0,
    val width: Int? = null, val height: Int? = null, var postId: Long? = null,
)

// ---- AI

/** 필드 이름은 클라이언트의 AiChatMessage 그대로. */
@Serializable
class AiMessageRow(val id: Long, val role: String, val content: String, var createdAt: String)

@Serializable
class AiChatRow(
    val id: Long, val accountId: Long, var title: String? = null, val archived: Boolean = false,
    var createdAt: String, var updatedAt: String, val messages: MutableList<AiMessageRow> = mutableListOf(),
)

// ---- 시드 파일

@Serializable
class Seed(
    val proofRule: ProofRuleRow = ProofRuleRow(), val roles: List<RoleRow> = emptyList(),
    val notificationTemplate: List<NotificationRow> = emptyList(), val accounts: List<Account> = emptyList(),
    val plans: List<Plan> = emptyList(), val records: List<SeedRecord> = emptyList(),
    val categories: List<Category> = emptyList(), val posts: List<Post> = emptyList(),
    val comments: List<Comment> = emptyList(), val rooms: List<Room> = emptyList(),
    val messages: List<Message> = emptyList(), val snsProfiles: List<SnsProfileRow> = emptyList(),
    val follows: List<Follow> = emptyList(), val snsMedia: List<SnsMediaRow> = emptyList(),
    val snsPosts: List<SnsPostRow> = emptyList(), val aiChats: List<AiChatRow> = emptyList(),
)

// ---- 실행 중에 생기는 것

class Session(val id: String, val accountId: Long, val deviceId: String, var refreshToken: String) {
    var revoked = false
}

class Upload(
    val path: String, val fileName: String, val contentType: String, val bytes: ByteArray, val ownerId: Long,
)

class ChunkedUpload(
    val id: String, val ownerId: Long, val fileName: String, val totalSize: Long, val chunkSize: Long,
    val totalParts: Int, val category: String,
) {
    val parts = sortedMapOf<Int, ByteArray>()
}

/** owner 가 target 을 (차단|뮤트)한 기록. */
class Relation(val ownerId: Long, val targetId: Long, val at: String)

class Report(
    val reporterId: Long, val scope: String, val targetType: String, val targetId: Long, val reason: String,
    val detail: String?, val at: String,
)

class Presence(val visible: Boolean, val view: String?, val at: String, var online: Boolean = true)

class State(seed: Seed) {
    val proofRule = seed.proofRule
    val roles = seed.roles
    val notificationTemplate = seed.notificationTemplate
    val accounts = seed.accounts.toMutableList()
    val plans = seed.plans
    val records = mutableListOf<Record>()
    val categories = seed.categories
    val posts = seed.posts.toMutableList()
    val comments = seed.comments.toMutableList()
    val rooms = seed.rooms.toMutableList()
    val messages = seed.messages.toMutableList()
    val snsProfiles = seed.snsProfiles.toMutableList()
    val follows = seed.follows.toMutableList()
    val snsMedia = seed.snsMedia.toMutableList()
    val snsPosts = seed.snsPosts.toMutableList()
    val aiChats = seed.aiChats.toMutableList()

    val sessions = mutableMapOf<String, Session>()
    val uploads = mutableMapOf<String, Upload>()
    val chunked = mutableMapOf<String, ChunkedUpload>()
    val boardBlocks = mutableListOf<Relation>()
    val chatBlocks = mutableListOf<Relation>()
    val snsBlocks = mutableListOf<Relation>()
    val snsMutes = mutableListOf<Relation>()
    val reports = mutableListOf<Report>()
    val pushTokens = mutableMapOf<String, Pair<Long, String?>>()
    val attestChallenges = mutableMapOf<String, Long>()
    val attestKeys = mutableMapOf<String, Long>()
    val presence = mutableMapOf<Long, Presence>()

    private var lastId = 0L

    /** 새 id. 시드의 어느 id 보다도 크다. */
    fun nextId(): Long = ++lastId

    init {
        lastId = 1000
        accounts.forEach { a ->
            a.subscription?.let { it.startDate = resolveTime(it.startDate).take(10); it.endDate = resolveTime(it.endDate).take(10) }
        }
        posts.forEach { it.createdAt = resolveTime(it.createdAt) }
        comments.forEach { it.createdAt = resolveTime(it.createdAt) }
        messages.forEach { it.createdAt = resolveTime(it.createdAt) }
        snsPosts.forEach { it.createdAt = resolveTime(it.createdAt) }
        aiChats.forEach { c ->
            c.createdAt = resolveTime(c.createdAt)
            c.updatedAt = resolveTime(c.updatedAt)
            c.messages.forEach { it.createdAt = resolveTime(it.createdAt) }
        }
        // 지난 기록은 계획에서 만들어 상태를 입힌다.
        seed.records.sortedBy { it.day }.forEach { seedRecord(it) }
    }

    fun account(id: Long): Account? = accounts.find { it.id == id }
    fun plan(id: Long?): Plan? = plans.find { it.id == id }
    fun snsProfile(accountId: Long): SnsProfileRow? = snsProfiles.find { it.accountId == accountId }
    fun roleRows(a: Account): List<RoleRow> = a.roles.map { name -> roles.find { it.name == name } ?: RoleRow(0, name) }

    /** 채팅에 보이는 이름: 프로필의 nameSource 에 따라. */
    fun chatName(a: Account): String = when (a.chatNameSource) {
        "NICKNAME" -> a.chatNickname ?: a.displayName
        "USERNAME" -> a.username
        else -> snsProfile(a.id)?.displayName?.takeIf { it.isNotBlank() } ?: a.displayName
    }

    fun blocked(list: List<Relation>, owner: Long, target: Long) = list.any { it.ownerId == owner && it.targetId == target }

    /** 차단·뮤트 목록 [list]에 owner → target 을 올린다(이미 있으면 그대로). 나 자신과 없는 계정은 거절한다. */
    fun relate(list: MutableList<Relation>, owner: Long, target: Long, self: String, missing: String) {
        if (target == owner) badRequest(self)
        account(target) ?: notFound(missing)
        if (!blocked(list, owner, target)) list += Relation(owner, target, nowIso())
    }

    fun unrelate(list: MutableList<Relation>, owner: Long, target: Long) = list.removeIf { it.ownerId == owner && it.targetId == target }

    /** 이 계정의 알림 설정: 템플릿 위에 계정별 설정을 덮는다. */
    fun notificationsOf(a: Account): List<NotificationRow> =
        notificationTemplate.map { t -> a.notifications.find { it.id == t.id } ?: t }

    fun appPush(a: Account, code: String): Boolean = notificationsOf(a).find { it.code == code }?.app ?: true

    private fun seedRecord(r: SeedRecord) {
        val account = account(r.accountId) ?: return
        val plan = plan(account.subscription?.planId) ?: return
        val date = today().plusDays(r.day.toLong())
        val record = newRecord(account, plan, date, r.activityId) ?: return
        val at = "${record.recordDate}T09:30:00"
        if (r.status == "EXCUSED") {
            record.excuseText = r.text
            record.events += RecordEvent(nextId(), "PENDING", "EXCUSE_SUBMITTED", "MEMBER", account.displayName, r.text, at)
        } else if (r.status != "PENDING" && r.status != "MISSED" && (r.text != null || r.image != null)) {
            val files = listOfNotNull(r.image?.let { ProofFile("/files/$it", it.substringAfterLast('/'), it.substringAfterLast('.'), null) })
            record.proofs += Proof(nextId(), r.text, at, files)
            record.submittedAt = at
            record.events += RecordEvent(nextId(), "PENDING", "SUBMITTED", "MEMBER", account.displayName, null, at)
        }
        if (r.status != "PENDING" && r.status != "SUBMITTED") {
            val judged = "${record.recordDate}T21:00:00"
            val reason = when (r.status) {
                "APPROVED" -> "인증을 확인했어요."
                "REJECTED" -> "사진으로 활동을 확인하기 어려워요."
                "EXCUSED" -> "사유를 확인했어요."
                "MISSED" -> "인증 시간이 지났어요."
                else -> null
            }
            record.events += RecordEvent(nextId(), record.events.lastOrNull()?.toStatus ?: "PENDING", r.status,
                if (r.status == "MISSED") "SYSTEM" else "STAFF", null, reason, judged)
            record.judgedAt = judged
            record.judgeReason = reason
        }
        record.status = r.status
    }

    /** 계획(또는 내 전용 활동)의 활동 하나로 그날의 기록을 만든다. */
    fun newRecord(account: Account, plan: Plan, date: LocalDate, activityId: Long): Record? {
        val group = plan.groups.find { g -> g.activities.any { it.id == activityId } }
        val activity = group?.activities?.find { it.id == activityId }
        val personal = account.personal.find { it.id == activityId }
        if (activity == null && personal == null) return null
        val start = "${date}T${plan.windowStart}:00"
        // 끝이 시작보다 이르거나 같으면 다음 날에 끝난다(00:00~00:00 은 종일).
        val end = "${if (plan.windowEnd <= plan.windowStart) date.plusDays(1) else date}T${plan.windowEnd}:00"
        val record = Record(
            id = nextId(),
            accountId = account.id,
            recordDate = date.toString(),
            activityId = activityId,
            groupTitle = group?.title ?: PERSONAL_GROUP,
            title = activity?.title ?: personal!!.title,
            required = activity?.required ?: personal!!.required,
            description = describe(activity?.about ?: personal?.about, activity?.how ?: personal?.how),
            planName = plan.name,
            requiredCount = activity?.requiredCount ?: 1,
            windowStartAt = start,
            windowEndAt = end,
            excuseRecommendAt = iso(parseIso(end).minusHours(1)),
            excuseDeadlineAt = "${date.plusDays(1)}T12:00:00",
        )
        records += record
        return record
    }

    companion object {
        const val PERSONAL_GROUP = "나만의 활동"

        fun load(dataFile: String?): State {
            val text = if (dataFile != null) File(dataFile).readText()
            else State::class.java.getResource("/seed.json")!!.readText()
            return State(StubJson.decodeFromString(Seed.serializer(), text))
        }

        /** "what / how" — 클라이언트가 " / " 로 나눈다. */
        fun describe(about: String?, how: String?): String? = when {
            about.isNullOrBlank() && how.isNullOrBlank() -> null
            how.isNullOrBlank() -> about
            else -> "${about.orEmpty()} / $how"
        }

        private val RELATIVE = Regex("^([+-]\\d+)([dhm])(?: (\\d\\d:\\d\\d))?$")

        /** 시드의 시각: "-3d 10:15", "-90m", "-2h", "+30d" 는 지금 기준, 나머지는 그대로. */
        fun resolveTime(spec: String): String {
            val m = RELATIVE.matchEntire(spec.trim()) ?: return spec
            val n = m.groupValues[1].toLong()
            val base = now()
            val t = when (m.groupValues[2]) {
                "d" -> base.plusDays(n)
                "h" -> base.plusHours(n)
                else -> base.plusMinutes(n)
            }
            val clock = m.groupValues[3]
            return if (clock.isEmpty()) iso(t) else "${t.toLocalDate()}T$clock:00"
        }
    }
}
