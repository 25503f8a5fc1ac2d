package util

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** The one HTTP GET helper of the ad code. */
object Downloader {
    /**
     * Used for both connecting and reading, so each stalled step fails after ten seconds.
     */
    private const val TIMEOUT_MILLIS = 10_000

    /** Turns the bytes of a response into a value. */
    interface Downloadable<T> {
        fun makeResponse(data: ByteArray?): T
    }

    /** Opens a GET of the url; a code outside 2xx throws an IOException. */
    @JvmStatic
    @Throws(IOException::class)
    fun open(url: String): InputStream {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MILLIS
        connection.readTimeout = TIMEOUT_MILLIS
        // Reading responseCode sends the request. Outside 2xx it disconnects first, since no
        // stream goes back to the caller to close.
        val code = connection.responseCode
        if (code !in 200..299) {
            connection.disconnect()
            throw IOException("HTTP $code: $url")
        }
        return connection.inputStream
    }

    @JvmStatic
    @Throws(IOException::class)
    fun get(url: String): ByteArray = open(url).use { it.readBytes() }

    @JvmStatic
    @Throws(IOException::class)
    fun <T> download(url: String, downloadable: Downloadable<T>): T = downloadable.makeResponse(get(url))

    /** Saves the body of a GET of the url to the file. */
    @JvmStatic
    @Throws(IOException::class)
    fun save(url: String, file: File) {
        // Both streams close even if the copy fails. A failed copy can leave a partial file
        // behind.
        open(url).use { input -> file.outputStream().use { input.copyTo(it) } }
    }
}
