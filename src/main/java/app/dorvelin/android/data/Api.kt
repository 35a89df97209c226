/*
 * Wraps the rental backend's JSON endpoints in suspend functions that move blocking
 * HttpURLConnection work onto Dispatchers.IO. Every request starts in open, which joins the path
 * to the build-config base, sets timeouts and attaches the session token. get and post then read
 * the body and turn non-2xx statuses into HttpError. Endpoint methods map the parsed JSONObject
 * into app models through the null-aware str/int helpers and toListing at the bottom of the file.
 * Auth calls read and change the shared Session: login signs in, refreshMe updates, and a 401 in
 * several methods clears it.
 */
package app.dorvelin.android.data

import app.dorvelin.android.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the rental backend: auth, listing search, listing map, listing
 * detail, landlord properties and service requests. `HttpURLConnection`
 * only, `org.json` parsing, UTF-8 throughout.
 */
object Api {

    /**
     * Carries the HTTP status so callers can branch on code, such as 401 or 403, while the message
     * stays user-facing text.
     */
    class HttpError(val code: Int, message: String) : Exception(message)

    /**
     * Private wrappers that delegate to the file-level extension functions below, so members can
     * call them in prefix form.
     */
    private fun str(o: JSONObject, k: String) = o.str(k)
    private fun int(o: JSONObject, k: String) = o.int(k)
    private fun toListing(o: JSONObject) = o.toListing()
    private fun strings(a: JSONArray?) = a.strings()

    /**
     * A non-2xx status throws before the body is read, so error bodies are never parsed here. A
     * body that is not a JSON object throws JSONException, which is not wrapped in HttpError.
     */
    private suspend fun get(path: String): JSONObject = withContext(Dispatchers.IO) {
        val conn = open(path)
        try {
            conn.setRequestProperty("Accept", "application/json")
            val code = conn.responseCode
            if (code !in 200..299) throw HttpError(code, "Server returned $code")
            val reader = conn.inputStream.bufferedReader(Charsets.UTF_8)
            JSONObject(reader.use { it.readText() })
        } finally {
            // Runs in finally, so the connection is released on success, on HttpError and on parse
            // failure alike.
            conn.disconnect()
        }
    }

    // ── Raw HTTP plumbing ──────────────────────────────────────────────────────
    // Every call carries the bearer token when signed in.

    /** Base HTTPS connection with method, timeouts and Authorization set.
     *  Callers set the rest (Accept, POST body, content type). */
    internal fun open(path: String, method: String = "GET"): HttpURLConnection {
        // The path is appended raw with no encoding, so callers must encode path segments and
        // query values themselves, as detail and search do.
        val conn = URL(BuildConfig.API_BASE + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Both timeouts are in milliseconds: 8 s to connect and 20 s between reads.
        conn.connectTimeout = 8_000
        conn.readTimeout = 20_000
        // The token is read when the connection is built; when it is null, no Authorization header
        // is sent.
        Session.token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        return conn
    }

    private suspend fun post(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val conn = open(path, "POST")
        try {
            // doOutput must be set before outputStream is requested, or the body cannot be
            // written.
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            // errorStream may be null when the server sends no body, hence the safe calls that
            // fall back to an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // Empty or non-JSON text becomes an empty object, so a failed call still ends in
            // HttpError rather than JSONException.
            val json = text.let { runCatching { JSONObject(it) }.getOrElse { JSONObject() } }
            if (code !in 200..299) {
                // Prefers the server's "error" field; for example, 400 with {"error":"Invalid
                // code"} gives HttpError(400, "Invalid code"), while a blank or missing field
                // gives "Server returned 400".
                throw HttpError(code, json.optString("error").ifBlank { "Server returned $code" })
            }
            json
        } finally {
            conn.disconnect()
        }
    }

    // ── Auth ───────────────────────────────────────────────────────────────────

    private fun JSONObject.toSessionUser(): SessionUser {
        // Accepts either a response that wraps the user under "user" (login) or a bare user object
        // (/me).
        val u = optJSONObject("user") ?: this
        // Duplicate role names collapse in the set; a missing array yields an empty set.
        val roles = u.optJSONArray("roles")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }.toSet()
        } ?: emptySet()
        return SessionUser(
            name = str(u, "name"),
            phone = str(u, "phone"),
            premium = u.optBoolean("premium"),
            roles = roles,
        )
    }

    /** Sign in with phone and code. Persists the session and returns the user. */
    suspend fun login(phone: String, code: String): SessionUser {
        val j = post("/api/v1/auth/login", JSONObject().put("phone", phone).put("code", code))
        val user = j.toSessionUser()
        // getString throws JSONException when "token" is absent, leaving Session untouched.
        Session.signIn(j.getString("token"), user)
        return user
    }

    /** File a loan enquiry (service request of kind LOAN) against a listing
     *  slug. Clears the session on 401. Returns the new request id. */
    suspend fun requestLoan(
        propertySlug: String,
        moveIn: Int,
        furnishing: Int,
        other: Int,
        otherLabel: String,
        rate: Double,
        months: Int,
        city: String,
        note: String,
    ): String {
        // consent is always sent as true; the amounts go out as the given integers.
        val body = JSONObject()
            .put("kind", "LOAN")
            .put("propertySlug", propertySlug)
            .put("consent", true)
            .put("moveIn", moveIn)
            .put("furnishing", furnishing)
            .put("other", other)
            .put("rate", rate)
            .put("months", months)
        // The label is sent only for a positive amount, so other = 0 drops any typed label. city
        // and note are trimmed and omitted when blank.
        if (other > 0) body.put("otherLabel", otherLabel.trim())
        if (city.isNotBlank()) body.put("city", city.trim())
        if (note.isNotBlank()) body.put("note", note.trim())
        return try {
            post("/api/v1/service-requests", body).getString("id")
        } catch (e: HttpError) {
            // Only 401 clears the session and replaces the message; every other HttpError is
            // rethrown unchanged.
            if (e.code == 401) { Session.clear(); throw HttpError(401, "Your session ended. Sign in again to send this request.") }
            throw e
        }
    }

    /** Fetch the signed-in landlord's own properties from the `items` array.
     *  `rejection` is surfaced as one display-ready string (reason + note). */
    suspend fun landlordProperties(): List<LandlordProperty> {
        try {
            // A missing "items" array throws JSONException, which the HttpError handler below does
            // not catch.
            val arr = get("/api/v1/landlord/properties").getJSONArray("items")
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Missing or blank parts drop out through str. For example, reason "Blurry photos"
                // with no note gives "Blurry photos"; if both are missing, the result is null.
                val rejection = o.optJSONObject("rejection")?.let { r ->
                    listOfNotNull(str(r, "reason"), str(r, "note"))
                        .joinToString(" — ").takeIf { it.isNotBlank() }
                }
                // slug and status are required via getString; completeness and photos default to 0
                // when absent.
                LandlordProperty(
                    slug = o.getString("slug"),
                    title = str(o, "title") ?: "Untitled draft",
                    status = o.getString("status"),
                    city = str(o, "city"),
                    locality = str(o, "locality"),
                    rent = int(o, "rent"),
                    bhk = int(o, "bhk"),
                    completeness = o.optInt("completeness"),
                    photos = o.optInt("photos"),
                    rejection = rejection,
                )
            }
        } catch (e: HttpError) {
            if (e.code == 401) { Session.clear(); throw HttpError(401, "Your session ended. Sign in again.") }
            if (e.code == 403) throw HttpError(403, "This account is not a landlord account.")
            throw e
        }
    }

    /** GET /api/v1/me → the signed-in user. No-op when signed out; clears
     *  the session on 401. */
    suspend fun refreshMe() {
        // Signed out means no request is made at all.
        if (Session.token == null) return
        try {
            Session.update(get("/api/v1/me").toSessionUser())
        } catch (e: HttpError) {
            // Other HTTP errors are swallowed and the session is kept; non-HTTP exceptions such as
            // I/O failures propagate.
            if (e.code == 401) Session.clear()
        }
    }

    /** Revoke server-side, then forget locally regardless of the outcome. */
    suspend fun logout() {
        // Any failure of the revoke call is ignored, so the local clear below still happens.
        runCatching { post("/api/v1/auth/logout", JSONObject()) }
        Session.clear()
    }

    // ── Photos ──────────────────────────────────────────────────────────────────

    /** Fetch raw image bytes for a site-relative path. */
    suspend fun image(path: String): ByteArray = withContext(Dispatchers.IO) {
        // No Accept header is set; the whole image is read into memory.
        val conn = open(path)
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw HttpError(code, "Image returned $code")
            conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    // ── Listings search ────────────────────────────────────────────────────────

    suspend fun search(f: Filters, page: Int = 1): Page {
        val params = mutableListOf<String>()
        // The city is trimmed and form-encoded as q, so "New Delhi" becomes q=New+Delhi.
        if (f.city.isNotBlank()) params += "q=${URLEncoder.encode(f.city.trim(), "UTF-8")}"
        f.maxRent?.let { params += "maxRent=$it" }
        // Sorting makes the URL independent of set order: {3,1} gives bhk=1,3.
        if (f.bhk.isNotEmpty()) params += "bhk=${f.bhk.sorted().joinToString(",")}"
        // Page 1 is the server default, so it is left out of the query.
        if (page > 1) params += "page=$page"
        val q = params.joinToString("&")
        val path = "/api/v1/listings" + if (q.isEmpty()) "" else "?$q"
        val j = get(path)
        val arr = j.getJSONArray("items")
        val items = (0 until arr.length()).map { toListing(arr.getJSONObject(it)) }
        // The last argument is true while more pages remain, with "pages" defaulting to 1: page 2
        // of 3 gives true, and page 3 of 3 gives false.
        return Page(items, j.optInt("total"), j.optInt("total"), page < j.optInt("pages", 1))
    }

    // ── Map buckets ──────────────────────────────────────────────────────────
    // The client maps whatever `items` contains. Listings without both
    // coordinates are skipped.

    suspend fun mapFeed(): MapFeed {
        val j = get("/api/v1/map/listings")
        val arr = j.getJSONArray("items")
        val items = (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            // A row is dropped when either coordinate is missing or null; for example, a lat with
            // lng:null is skipped.
            if (!o.has("lat") || !o.has("lng") || o.isNull("lat") || o.isNull("lng")) return@mapNotNull null
            MapHome(
                slug = o.getString("slug"),
                title = str(o, "title") ?: "Home",
                lat = o.getDouble("lat"),
                lng = o.getDouble("lng"),
                precision = str(o, "precision") ?: "area",
                city = str(o, "city") ?: "",
                locality = str(o, "locality"),
                bhk = int(o, "bhk"),
                rent = int(o, "rent"),
                verified = o.optBoolean("verified"),
            )
        }
        // `cityTotals` is a JSON object of city string → count; when absent
        // the totals stay empty.
        val totals = mutableMapOf<String, Int>()
        j.optJSONObject("cityTotals")?.let { obj ->
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Non-numeric counts become 0 through optInt.
                totals[key] = obj.optInt(key)
            }
        }
        return MapFeed(items, totals)
    }

    // ── Listing detail ───────────────────────────────────────────────────────

    suspend fun detail(slug: String): ListingDetail {
        // The slug is form-encoded, so a space becomes "+" in the path.
        val j = get("/api/v1/listings/${URLEncoder.encode(slug, "UTF-8")}")
        // The same object feeds both the summary Listing and the detail fields; missing arrays
        // become empty lists.
        return ListingDetail(
            listing = toListing(j),
            photos = strings(j.optJSONArray("photos")),
            summary = str(j, "summary"),
            description = str(j, "description"),
            amenities = strings(j.optJSONArray("amenities")),
            hasLift = j.optBoolean("hasLift"),
            powerBackup = j.optBoolean("powerBackup"),
            hasAC = j.optBoolean("hasAC"),
            hasInternet = j.optBoolean("hasInternet"),
            negotiable = j.optBoolean("negotiable"),
        )
    }
}

/**
 * Missing or null gives null; a present but non-numeric value gives 0 through optInt.
 */
internal fun JSONObject.int(k: String): Int? = if (has(k) && !isNull(k)) optInt(k) else null
/**
 * Missing, null or whitespace-only values all give null; for example, "  " becomes null.
 */
internal fun JSONObject.str(k: String): String? =
    if (has(k) && !isNull(k)) optString(k).takeIf { it.isNotBlank() } else null

/**
 * slug is the only required field and throws JSONException when absent; booleans default to false
 * and photoCount to 0.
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

internal fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    // Blank entries are dropped: ["a.jpg", "", "b.jpg"] gives [a.jpg, b.jpg].
    return (0 until length()).map { optString(it) }.filter { it.isNotBlank() }
}
