/*
 * Builds stub servers from edited copies of the bundled seed.json, so each test starts with the
 * data it needs. Edits are plain text replacements applied in order. The constants here supply the
 * common edits and a longer timeout for the first screen.
 */
package org.selnonia.app.ui.activity

import java.io.File
import org.selnonia.app.stub.RunningStub
import org.selnonia.app.stub.StubSettings
import org.selnonia.app.stub.startStub

/** The stand-in started from the shipped seed with [edits] applied to its text (old → new). */
fun seededStub(vararg edits: Pair<String, String>): RunningStub {
    // Each edit runs on the output of the one before it. The check fails fast when the old text is
    // missing, instead of starting a stub with the edit silently skipped. replace swaps every
    // occurrence, not just the first.
    val text = edits.fold(StubSettings::class.java.getResource("/seed.json")!!.readText()) { t, (old, new) ->
        check(old in t) { "seed has no $old" }
        t.replace(old, new)
    }
    // Each call gets its own uniquely named temp file, removed when the JVM exits, so stubs
    // started in the same run never share a data file.
    val file = File.createTempFile("activity-seed", ".json").apply { deleteOnExit(); writeText(text) }
    return startStub(settings = StubSettings(dataFile = file.path))
}

/** member1 gets today's "아침 걷기 30분" record (PENDING) without preparing the others. */
val TODAY_WALK = """"records": [""" to """"records": [ { "accountId": 1, "day": 0, "activityId": 101, "status": "PENDING" },"""

/** member1's subscription in another [status]. */
fun member1Subscription(status: String) =
    """"name": "개인 활동 플랜", "status": "ACTIVE"""" to """"name": "개인 활동 플랜", "status": "$status""""

/** The first screen of a fresh test JVM can take a while on a busy machine. */
const val FIRST_LOAD = 30_000L
