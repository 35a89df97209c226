/*
 * Holds a row label, a nullable best flag, and a listing-to-cell function.
 */
package app.dorvelin.android.ui

import app.dorvelin.android.data.Listing

class Row2(val label: String, val best: Boolean?, val get: (Listing) -> Cell)
