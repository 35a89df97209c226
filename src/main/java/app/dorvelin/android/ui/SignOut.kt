/*
 * Delegates sign-out to Api.logout, suspending the caller until it returns.
 */
package app.dorvelin.android.ui

import app.dorvelin.android.data.Api

/** Log out. */
internal suspend fun signOut() {
    Api.logout()
}
