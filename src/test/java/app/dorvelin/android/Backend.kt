package app.dorvelin.android

import java.io.File
import java.net.URL
import org.json.JSONObject

/**
 * Runs stubs/backend.py for the tests on the port that the dorvelin.api setting names, afresh
 * for each test, on a copy of its data: [premium] phones are made Premium and [edit] changes the
 * rest, by test code alone.
 */
object Backend {
    private var proc: Process? = null

    fun restart(premium: Set<String> = emptySet(), edit: (JSONObject) -> Unit = {}) {
        stop()
        val data = JSONObject(File("stubs/backend-data.json").readText())
        val users = data.getJSONArray("users")
        for (i in 0 until users.length()) users.getJSONObject(i).let { if (it.getString("phone") in premium) it.put("premium", true) }
        edit(data)
        val copy = File.createTempFile("backend", ".json").apply { writeText(data.toString()); deleteOnExit() }
        val port = URL(System.getProperty("dorvelin.api")).port.toString()
        val p = ProcessBuilder("python3", "stubs/backend.py", "--port", port, "--data", copy.path)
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
