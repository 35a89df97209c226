package app.dorvelin.android.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Missing or JSON null keys give null rather than optInt's 0, so absent numbers stay
 * distinguishable from zero.
 */
internal fun JSONObject.int(k: String): Int? = if (has(k) && !isNull(k)) optInt(k) else null
/**
 * Blank strings also become null.
 */
internal fun JSONObject.str(k: String): String? =
    if (has(k) && !isNull(k)) optString(k).takeIf { it.isNotBlank() } else null

/**
 * Throws if "slug" is absent; other fields fall back to defaults.
 */
internal fun JSONObject.toListing(): Listing = Listing(
    slug = getString("slug"),
    title = str("title") ?: "Untitled",
    type = str("type"),
    bhk = int("bhk"),
    bathrooms = int("bathrooms"),
    builtUpSqft = int("builtUpSqft"),
    furnishing = str("furnishing"),
    city = str("city").orEmpty(),
    locality = str("locality"),
    rent = int("rent"),
    deposit = int("deposit"),
    maintenance = int("maintenance"),
    brokerage = int("brokerage"),
    oneTimeCharges = int("oneTimeCharges"),
    petsAllowed = optBoolean("petsAllowed"),
    parking = str("parking"),
    verified = optBoolean("verified"),
    floor = int("floor"),
    totalFloors = int("totalFloors"),
    photoCount = optInt("photoCount"),
    teaserUrl = str("teaserUrl"),
)

/**
 * Null arrays give an empty list, and blank entries are dropped.
 */
internal fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it) }.filter { it.isNotBlank() }
}
