package tracking

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The one HTTP helper for the tracking server. The JVM system property tracking.server (for
 * example http://127.0.0.1:8080), when set, takes the place of the server's origin in every URL.
 */
object Api {
    const val ORIGIN = "https://api.tracking.example"

    fun url(url: String): String = System.getProperty("tracking.server")?.let { url.replace(ORIGIN, it) } ?: url

    /** Sends the request off the caller's thread and answers the status code and the response body. */
    suspend fun request(method: String, url: String, body: String? = null): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            val connection = URL(url(url)).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = connection.responseCode
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
            } finally {
                connection.disconnect()
            }
        }
}
