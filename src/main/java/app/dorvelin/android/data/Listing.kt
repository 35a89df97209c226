package app.dorvelin.android.data

/** A listing as shown in a list. It carries only a photo count; the photos come with [ListingDetail]. */
data class Listing(
    val slug: String,
    val title: String,
    val type: String?,
    val bhk: Int?,
    val bathrooms: Int?,
    val builtUpSqft: Int?,
    val furnishing: String?,
    val city: String,
    val locality: String?,
    val rent: Int?,
    val deposit: Int?,
    val maintenance: Int?,
    val brokerage: Int?,
    val oneTimeCharges: Int?,
    val petsAllowed: Boolean,
    val parking: String?,
    val verified: Boolean,
    val floor: Int?,
    val totalFloors: Int?,
    val photoCount: Int,
    val teaserUrl: String? = null,
)
