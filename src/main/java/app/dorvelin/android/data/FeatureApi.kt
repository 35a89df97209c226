package app.dorvelin.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Account features beyond [Api]'s reads and sign-in. */
object FeatureApi {

    /** DELETE /api/v1/me, then forget the session locally as logout does. Throws on failure. */
    suspend fun deleteAccount() {
        withContext(Dispatchers.IO) {
            val conn = Api.open("/api/v1/me", "DELETE")
            try {
                val code = conn.responseCode
                if (code !in 200..299) throw Api.HttpError(code, "Server returned $code")
            } finally {
                conn.disconnect()
            }
        }
        Session.clear()
    }
}
