package app.dorvelin.android.ui

import app.dorvelin.android.data.Api

/** Refresh: re-pull the current user. */
internal suspend fun refreshProfile() {
    // Suspends until the refresh returns; failures are not caught here and reach the caller.
    Api.refreshMe()
}
