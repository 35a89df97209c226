/*
 * Calls the Api client directly with runBlocking against a Backend reset before each test. The
 * tests cover login errors, the session-ending 401 paths, search paging and filters, and how
 * missing or blank fields are read. The fails helper turns an expected HttpError into a code and
 * message pair so one assertEquals can check both.
 */
package app.dorvelin.android

import androidx.test.core.app.ApplicationProvider
import app.dorvelin.android.data.Api
import app.dorvelin.android.data.Filters
import app.dorvelin.android.data.Session
import app.dorvelin.android.data.SessionUser
import app.dorvelin.android.stubs.FakeKeyStore
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The client every job reads through, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * Order matters: the Backend is reset first, then the keystore is installed, and only then
     * does Session.init read the session.
     */
    @Before fun up() {
        Backend.restart()
        FakeKeyStore.install()
        Session.init(ApplicationProvider.getApplicationContext())
    }

    @After fun down() {
        Backend.stop()
    }

    /**
     * Runs a suspend call on the test thread and returns its value.
     */
    private fun <T> call(block: suspend () -> T) = runBlocking { block() }
    /**
     * Expects an HttpError. If the block returns normally or throws anything else, the cast throws
     * and the test fails.
     */
    private fun fails(block: suspend () -> Unit) =
        (runCatching { call(block) }.exceptionOrNull() as Api.HttpError).let { it.code to it.message }

    /**
     * A 403 for a missing role must leave the signed-in user untouched, unlike a 401.
     */
    @Test fun loginAndLandlordAccess() {
        assertEquals(401 to "That code is not right. Check it and try again.", fails { Api.login("9876543210", "000000") })
        assertNull(Session.token)
        val asha = call { Api.login("9876543210", "123456") }
        assertEquals(SessionUser("Asha Rao", "9876543210", false, setOf("RENTER")), asha)
        assertNotNull(Session.token)
        assertEquals(asha, Session.user)
        assertEquals(403 to "This account is not a landlord account.", fails { Api.landlordProperties() })
        assertEquals(asha, Session.user)
    }

    /**
     * Each 401 path must clear the session: a loan request, a landlord read and refreshMe.
     * refreshMe clears it without throwing, and a fresh init afterwards still finds no token.
     */
    @Test fun revokedTokenEndsSession() {
        val vikram = call { Api.login("9123456780", "654321") }
        Backend.restart() // the stand-in forgets every token
        val loan = fails { Api.requestLoan("blr-indiranagar-2bhk-01", 0, 0, 0, "", 14.0, 12, "", "") }
        assertEquals(401 to "Your session ended. Sign in again to send this request.", loan)
        assertEquals(null to null, Session.token to Session.user)
        Session.signIn("revoked", vikram)
        assertEquals(401 to "Your session ended. Sign in again.", fails { Api.landlordProperties() })
        assertNull(Session.token)
        Session.signIn("revoked", vikram)
        call { Api.refreshMe() }
        assertNull(Session.token)
        Session.init(ApplicationProvider.getApplicationContext())
        assertNull(Session.token)
    }

    /**
     * Pages hold 8 homes and are counted from 1. With 30 homes, page 4 starts after 24 and holds
     * the last 6, so hasMore is false there.
     */
    @Test fun searchParametersAndPages() {
        val first = call { Api.search(Filters()) }
        assertEquals(listOf(8, 30, 30, true), listOf(first.items.size, first.total, first.baseTotal, first.hasMore))
        val last = call { Api.search(Filters(), page = 4) }
        assertEquals(6 to false, last.items.size to last.hasMore)
        assertTrue(last.items.none { it in first.items })
        // Each of city, rent cap and bedrooms narrows this to two.
        val hit = call { Api.search(Filters(city = " Pune ", maxRent = 30_000, bhk = setOf(3, 1))) }
        assertEquals(listOf("pnq-hinjewadi-1bhk-19", "pnq-viman-nagar-1bhk-22"), hit.items.map { it.slug })
        assertEquals(2 to false, hit.total to hit.hasMore)
    }

    /**
     * Blanks read as absent: a blank title becomes "Untitled", an empty summary becomes null, and
     * blank amenities are dropped. The map feed leaves out the two homes that lack lat or lng, so
     * 30 homes give 28.
     */
    @Test fun missingNullAndBlankFieldsAndUnplacedMapHomes() {
        Backend.restart { data ->
            val ls = data.getJSONArray("listings")
            ls.getJSONObject(0).put("title", "  ").put("bhk", JSONObject.NULL).put("furnishing", JSONObject.NULL)
                .put("summary", "").put("amenities", JSONArray(listOf("Gym", " ", "")))
                .apply { remove("locality"); remove("rent") }
            ls.getJSONObject(1).remove("lat")
            ls.getJSONObject(2).put("lng", JSONObject.NULL)
        }
        val d = call { Api.detail("blr-indiranagar-2bhk-01") }
        with(d.listing) {
            assertEquals(listOf("Untitled", null, null, null, null, 2), listOf(title, bhk, furnishing, locality, rent, bathrooms))
        }
        assertEquals(listOf(null, listOf("Gym"), emptyList<String>()), listOf(d.summary, d.amenities, d.photos))
        val map = call { Api.mapFeed() }
        assertEquals(28, map.homes.size)
        assertTrue(map.homes.none { it.slug == "blr-koramangala-1bhk-02" || it.slug == "blr-whitefield-3bhk-03" })
        assertEquals(6, map.cityTotals["Bengaluru"])
    }
}
