package app.dorvelin.android.ui

import androidx.compose.runtime.MutableState

/**
 * A named () -> Unit, so remember can keep one instance for DetailPane's onSignIn
 * (and Browse's sign-in).
 */
internal class AdaptiveAppSignIn(
    private val detailSlug: MutableState<String?>,
    private val loansOpen: MutableState<Boolean>,
    private val landlordOpen: MutableState<Boolean>,
    private val tab: MutableState<Tab>,
) : Function0<Unit>  {
    override operator fun invoke() {
        signIn(detailSlug, loansOpen, landlordOpen, tab)
    }
}
