/*
 * Wraps openLoans as a one-argument function object, so one remembered instance can serve as a
 * (Listing) -> Unit callback.
 */
package app.dorvelin.android.ui

import androidx.compose.runtime.MutableState

import app.dorvelin.android.data.Listing

internal class AdaptiveAppOpenLoans(
    private val loansHome: MutableState<Listing?>,
    private val loansOpen: MutableState<Boolean>,
) : Function1<Listing, Unit>  {
    override operator fun invoke(listing: Listing) {
        openLoans(loansHome, loansOpen, listing)
    }
}
