/*
 * Describes one home pinned on a map by lat/lng, with optional locality, bhk and rent.
 */
package app.dorvelin.android.data

data class MapHome(
    val slug: String,
    val title: String,
    val lat: Double,
    val lng: Double,
    val precision: String,
    val city: String,
    val locality: String?,
    val bhk: Int?,
    val rent: Int?,
    val verified: Boolean,
)
