package app.dorvelin.android.data

/** A single page of listings; [baseTotal] defaults to [total]. */
data class Page(
    val items: List<Listing>,
    val total: Int,
    val baseTotal: Int = total,
    val hasMore: Boolean = false,
)
