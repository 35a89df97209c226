/*
 * Pairs map homes with Int totals keyed by city name.
 */
package app.dorvelin.android.data

data class MapFeed(
    val homes: List<MapHome>,
    val cityTotals: Map<String, Int>,
)
