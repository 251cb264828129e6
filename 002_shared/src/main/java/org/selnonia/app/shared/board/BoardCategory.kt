package org.selnonia.app.shared.board

import kotlinx.serialization.Serializable

/**
 * Rubrique du board.
 *
 * [visibleFor] est le filtrage de visibilité.
 */
@Serializable
data class BoardCategory(
    val key: String,
    val name: String = "",
    val orderSeq: Int = 0,
    val dashboard: Boolean = false,
    val public: Boolean = false,
    val onlyRole: Boolean? = null,
    val targetRoles: List<String> = emptyList(),
    /**
     * `true` = restreinte aux sites présents dans [targetDomains].
     */
    val onlyDomain: Boolean? = null,
    val targetDomains: List<String> = emptyList(),
) {
    /**
     * `true` si l'utilisateur (jeu de rôles [roleNames], [site] d'exercice) voit la
     * rubrique sur le dashboard (`onDashboard` vrai) ou sur le board public.
     */
    fun visibleFor(roleNames: List<String>, site: String, onDashboard: Boolean): Boolean {
        // Only the flag for the requested surface is checked.
        if (onDashboard) {
            if (!dashboard) return false
        } else if (!public) {
            return false
        }
        // Null counts as false. With onlyRole true and empty targetRoles, no user passes.
        if (onlyRole == true && targetRoles.none { it in roleNames }) return false
        // Site must match exactly. Empty targetDomains with onlyDomain true hides it everywhere.
        if (onlyDomain == true && site !in targetDomains) return false
        return true
    }
}
