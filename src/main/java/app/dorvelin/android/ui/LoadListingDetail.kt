/*
 * Asks the caller to load details using the given listing's slug.
 */
package app.dorvelin.android.ui

import app.dorvelin.android.data.Listing

suspend fun loadListingDetail(
    onLoadDetail: (String) -> Unit,
    top: Listing,
) {
    onLoadDetail(top.slug)
}
