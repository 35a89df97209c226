package app.dorvelin.android.ui

import app.dorvelin.android.data.Api

/** Log in with the entered phone and code. */
internal suspend fun submitSignIn(phone: String, code: String) {
    // Both values are read once, before the call, so edits made while it suspends are not sent.
    Api.login(phone, code)
}
