package app.dorvelin.android.data

/** The full listing with its photos, text and amenities. */
data class ListingDetail(
    val listing: Listing,
    val photos: List<String> = emptyList(),
    val summary: String?,
    val description: String?,
    val amenities: List<String>,
    val hasLift: Boolean,
    val powerBackup: Boolean,
    val hasAC: Boolean,
    val hasInternet: Boolean,
    val negotiable: Boolean,
)
