package app.dorvelin.android

import java.io.File
import java.net.URL

/**
 * Runs stubs/backend.py for the tests on the port that the dorvelin.api setting names, afresh
 * for each test. [premium] phones are made Premium in a copy of the stand-in's data that only
 * the tests write.
 */
object Backend {
    private var proc: Process? = null

    fun restart(premium: Set<String> = emptySet()) {
        proc?.let { it.destroy(); it.waitFor() }
        var data = File("stubs/backend-data.json")
        if (premium.isNotEmpty()) {
            var text = data.readText()
            premium.forEach { phone ->
                text = text.replace(Regex("(\"phone\": \"$phone\"[^}]*\"premium\": )false"), "$1true")
            }
            data = File.createTempFile("backend", ".json").apply { writeText(text); deleteOnExit() }
        }
        val port = URL(System.getProperty("dorvelin.api")).port.toString()
        val p = ProcessBuilder("python3", "stubs/backend.py", "--port", port, "--data", data.path)
            .redirectErrorStream(true).start()
        proc = p
        val first = p.inputStream.bufferedReader().readLine()
        check(first != null && first.startsWith("listening")) { "stand-in did not start: $first" }
        Thread { p.inputStream.readAllBytes() }.apply { isDaemon = true }.start()
    }

    fun stop() {
        proc?.let { it.destroy(); it.waitFor() }
        proc = null
    }
}
