package com.valvazo.vendor_driver_app

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Starts stubs/server.js on a free loopback port for one test, points the app at it (the system
 * property tracking.server) and collects the lines that it prints.
 */
class StandInServer(users: String = """{"7": 31}""") : AutoCloseable {
    private val lines = LinkedBlockingQueue<String>()
    private val usersFile = File.createTempFile("users", ".json").apply { writeText(users); deleteOnExit() }
    private val process = ProcessBuilder("node", "stubs/server.js", "0", usersFile.path).redirectErrorStream(true).start()
    val url: String

    init {
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { println("SERVER $it"); lines.add(it) } }
        url = "http://127.0.0.1:" + await("LISTENING ").substringAfter(" ")
        System.setProperty("tracking.server", url)
    }

    /** The next printed line that starts with prefix (the lines before it are passed over), within 10 s. */
    fun await(prefix: String): String {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (true) {
            val line = lines.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS) ?: throw AssertionError("no line $prefix")
            if (line.startsWith(prefix)) return line
        }
    }

    override fun close() {
        process.destroy()
        System.clearProperty("tracking.server")
    }
}
