/*
 * Serializable user profile that derives a staff flag from role names and picks an activity role
 * by matching permission subjects built from each candidate role name.
 */
package org.selnonia.app.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthProfile(
    val id: Long? = null,
    val username: String? = null,
    val email: String? = null,
    val emailConfirm: Boolean? = null,
    val resetPassword: Boolean? = null,
    val changeInformation: Boolean? = null,
    val roles: List<RoleInfo> = emptyList(),
    val permissions: List<PermissionInfo> = emptyList(),
    val impersonatorId: Long? = null,
) {
    /**
     * True when any role is named OWNER or EMPLOYEE; an empty role list gives false.
     */
    val staff: Boolean
        get() = roles.any { it.name == "OWNER" || it.name == "EMPLOYEE" }

    // First activity role whose upload subject the profile may read or manage.
    val activityRole: String?
        get() = ACTIVITY_ROLES.firstOrNull { role ->
            permissions.any {
                // For example, "high" gives subject "HIGH_ACTIVITY_UPLOAD"; list order in
                // ACTIVITY_ROLES settles which match wins.
                it.subject == "${role.uppercase()}_ACTIVITY_UPLOAD" &&
                    it.actions.any { action -> action == "read" || action == "manage" }
            }
        }

    companion object {
        val ACTIVITY_ROLES = listOf("person", "worker", "university", "high", "middle", "elementary")
    }
}
