package app.dorvelin.android.data

/** The server this build talks to. */
object ServerConfig {
    /**
     * Compile-time constant, so every build of this source targets the same host.
     */
    const val base = "https://homes.example"
}
