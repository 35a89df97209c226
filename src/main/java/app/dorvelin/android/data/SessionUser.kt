/*
 * Holds a session user's optional name and phone, premium flag and roles.
 */
package app.dorvelin.android.data

data class SessionUser(val name: String?, val phone: String?, val premium: Boolean, val roles: Set<String> = emptySet()) {
    /**
     * Exact, case-sensitive match, so the empty default role set gives false.
     */
    val isLandlord: Boolean get() = roles.contains("LANDLORD")
}
