package app.dorvelin.android.data

/** Listing search filters. */
data class Filters(
    val city: String = "",
    val maxRent: Int? = null,
    val bhk: Set<Int> = emptySet(),
)
