package app.dorvelin.android.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Token + user, persisted encrypted so a reopened app stays signed in. The
 * reads are backed by compose [mutableStateOf], so sign-in and sign-out via
 * [clear] are observed by the UI right away.
 *
 * The token sits in EncryptedSharedPreferences whose master key lives in the
 * Android Keystore, so it is never written in the clear. */
object Session {
    private const val LEGACY_FILE = "session"
    private const val SECURE_FILE = "session_secure"

    private var prefs: SharedPreferences? = null

    private val tokenState = mutableStateOf<String?>(null)
    private val userState = mutableStateOf<SessionUser?>(null)
    val token: String? get() = tokenState.value
    val user: SessionUser? get() = userState.value

    fun init(ctx: Context) {
        val app = ctx.applicationContext
        // Kept for later update and clear calls, which do nothing while prefs is null.
        val p = securePrefs(app).also { prefs = it }
        // Migration runs before the token read, so a legacy-only session loads on this same
        // launch.
        migrateLegacy(app, p)
        tokenState.value = p.getString("token", null)
        // A user is restored only when a token exists; otherwise both stay null.
        tokenState.value?.let {
            userState.value = SessionUser(
                name = p.getString("name", null),
                phone = p.getString("phone", null),
                premium = p.getBoolean("premium", false),
                roles = p.getStringSet("roles", emptySet()) ?: emptySet(),
            )
        }
    }

    fun signIn(t: String, u: SessionUser) {
        tokenState.value = t
        // Token goes first because update persists tokenState alongside the user.
        update(u)
    }

    fun update(u: SessionUser) {
        userState.value = u
        // Before init, prefs is null, so the change lives only in memory and is lost on restart.
        prefs?.edit()
            ?.putString("token", tokenState.value)
            ?.putString("name", u.name)
            ?.putString("phone", u.phone)
            ?.putBoolean("premium", u.premium)
            ?.putStringSet("roles", u.roles)
            ?.apply()
    }

    fun clear() {
        tokenState.value = null
        userState.value = null
        prefs?.edit()?.clear()?.apply()
    }

    /** EncryptedSharedPreferences on the Keystore master key. */
    private fun securePrefs(ctx: Context): SharedPreferences {
        val master = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            ctx,
            SECURE_FILE,
            master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /** Carries a plaintext session over into the encrypted store, then clears
     * the plaintext file; absent token ⇒ nothing to carry over. */
    private fun migrateLegacy(ctx: Context, secure: SharedPreferences) {
        val legacy = ctx.getSharedPreferences(LEGACY_FILE, Context.MODE_PRIVATE)
        val t = legacy.getString("token", null) ?: return
        // If an encrypted session already exists, it is kept and the legacy values are dropped.
        if (secure.getString("token", null) == null) {
            secure.edit()
                .putString("token", t)
                .putString("name", legacy.getString("name", null))
                .putString("phone", legacy.getString("phone", null))
                .putBoolean("premium", legacy.getBoolean("premium", false))
                .apply()
        }
        // Runs in both branches, so a legacy session is carried over at most once.
        legacy.edit().clear().apply()
    }
}
