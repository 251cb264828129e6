/*
 * Checks the visibility rule for board categories. visibleFor takes an account's roles, a site
 * name and a flag that picks the dashboard or the public surface. visible applies the same rule to
 * a list, for the site that comes from the client app. The cases show that the surface flag
 * decides first, and then onlyRole with targetRoles and onlyDomain with targetDomains can each
 * narrow it further.
 */
package org.selnonia.app.shared.board

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.selnonia.app.shared.ClientInfo
import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.TtcApp
import org.selnonia.app.shared.currentPlatform
import org.selnonia.app.shared.storage.MemorySecureStore

/** Which boards an account sees: [BoardCategory.visibleFor] and [BoardApi.visible]. */
class BoardCategoryTest {
    private val member = listOf("MEMBER")

    @Test
    fun eachSurfaceHasItsOwnFlagAndRolesAndSitesNarrowIt() {
        val notice = BoardCategory("notice", dashboard = true, public = true)
        val hidden = BoardCategory("hidden", dashboard = true)
        val free = BoardCategory("free", public = true)
        // The third argument picks the surface: true asks about the dashboard and false about the
        // public list, so notice passes both.
        assertTrue(notice.visibleFor(member, "total", true))
        assertTrue(notice.visibleFor(member, "total", false))
        // Only the flag of the asked surface counts.
        assertTrue(hidden.visibleFor(member, "total", true))
        assertFalse(hidden.visibleFor(member, "total", false))
        assertFalse(free.visibleFor(member, "total", true))

        val staff = BoardCategory("staff", public = true, onlyRole = true, targetRoles = listOf("OWNER", "EMPLOYEE"))
        assertFalse(staff.visibleFor(member, "total", false))
        assertTrue(staff.visibleFor(listOf("MEMBER", "EMPLOYEE"), "total", false))
        // onlyRole null or false leaves the target roles unused.
        assertTrue(staff.copy(onlyRole = null).visibleFor(member, "total", false))
        // With onlyRole set and no target roles, no role list can match, so even an OWNER is
        // refused.
        assertFalse(staff.copy(targetRoles = emptyList()).visibleFor(listOf("OWNER"), "total", false))

        val site = BoardCategory("site", public = true, onlyDomain = true, targetDomains = listOf("owner"))
        // A matching role does not open a domain-limited board; only the site name is compared
        // with targetDomains.
        assertFalse(site.visibleFor(listOf("OWNER"), "total", false))
        assertTrue(site.visibleFor(member, "owner", false))
        assertTrue(site.copy(onlyDomain = false).visibleFor(member, "total", false))
    }

    @Test
    fun visibleFiltersByTheClientsSiteAndKeepsTheOrder() {
        val all = listOf(
            BoardCategory("notice", orderSeq = 1, public = true),
            BoardCategory("owners", orderSeq = 2, public = true, onlyDomain = true, targetDomains = listOf("owner")),
            BoardCategory("free", orderSeq = 3, public = true),
        )
        // The API points at an unused local port, and only the client's app differs between the
        // two instances; that app decides which site visible filters for.
        fun boards(app: TtcApp) =
            BoardApi(TtcApi("http://127.0.0.1:1", ClientInfo(app, currentPlatform(), "1.0.1"), MemorySecureStore()))
        // MAIN drops the owner-only board while OWNER keeps it, and both results keep the input
        // order notice, owners, free.
        assertEquals(listOf("notice", "free"), boards(TtcApp.MAIN).visible(all, member, false).map { it.key })
        assertEquals(listOf("notice", "owners", "free"), boards(TtcApp.OWNER).visible(all, member, false).map { it.key })
    }
}
