package app.dorvelin.android.ui

import androidx.compose.runtime.MutableState

import app.dorvelin.android.data.Api

/** Log in with the entered phone and code. */
internal suspend fun accountScreenSignInLogin(phoneDelegate: MutableState<String>, codeDelegate: MutableState<String>) {
    // Both values are read once, before the call, so edits made while it suspends are not sent.
    Api.login(phoneDelegate.value, codeDelegate.value)
}
