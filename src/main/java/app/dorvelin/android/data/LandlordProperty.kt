package app.dorvelin.android.data

/** One property in a landlord's portfolio. */
data class LandlordProperty(
    val slug: String,
    val title: String,
    val status: String,
    val city: String?,
    val locality: String?,
    val rent: Int?,
    val bhk: Int?,
    val completeness: Int,
    val photos: Int,
    val rejection: String?,
)
