/*
 * Keeps a queue of JSON objects in memory and mirrors it to a file in the app's cache directory,
 * one object per line. getInstance hands out one cached instance per name, and the constructor
 * reloads any existing file into memory. add, offer, remove, poll and peek each run the in-memory
 * operation first and then call flush, which rewrites the whole file. clear deletes the file
 * instead of rewriting it, and contains and size never touch the file.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

/**
 * The constructor is private, so getInstance is the only way to get a queue; its file is
 * "<name>.q" inside directory.
 */
class GlossomAdsFileBasedQueue private constructor(name: String, directory: String) : ConcurrentLinkedQueue<JSONObject>() {
    private var file: File? = null

    init {
        file = File(directory, "$name.q")

        // With no file, the queue starts empty. If a line fails to parse, the catch below stops
        // loading, so the lines before it stay queued: with three lines and a bad second one, only
        // the first object is loaded.
        if (file != null && file!!.exists()) {
            try {
                if (!filePath.isBlank()) {
                    var fis: FileInputStream? = null
                    var br: BufferedReader? = null

                    var line: String? = null
                    try {
                        fis = FileInputStream(filePath)
                        br = BufferedReader(InputStreamReader(fis))
                        line = br.readLine()
                        while (line != null) {
                            // The queue's own offer, not the override: its flush would rewrite
                            // the file while it is being read.
                            super.offer(JSONObject(line))
                            line = br.readLine()
                        }
                    } catch (e: Exception) {
                    } finally {
                        // Passes the reader when it was built, since closing it also closes the
                        // wrapped stream; otherwise it passes the bare stream.
                        GlossomAdsUtils.close(br ?: fis)
                    }

                }
            } catch (e: Exception) {
            }

        }
    }

    /**
     * Deletes the file rather than writing an empty one; the next flush creates it again.
     */
    override fun clear() {
        super.clear()

        if (file != null) {
            file!!.delete()
        }
    }

    override fun contains(element: JSONObject): Boolean {
        return super.contains(element)
    }

    // Writes the whole queue to its file, retrying up to three times on failure.
    fun flush(tryCount: Int = 0) {
        if (file != null) {
            // Locks on this queue's single File object, so two flushes of the same queue cannot
            // interleave their writes.
            synchronized(file!!) {
                // Re-creates the parent directories and the file after clear or on first use; a
                // failed create is only printed, and the write below is still attempted.
                if (!file!!.exists()) {
                    LogUtil.detail("adfurikun", "GlossomAdsFileBasedQueue file is not exists. make: " + file!!.getPath())
                    val dir = file!!.getParentFile()
                    if (dir != null && !dir.exists()) {
                        dir.mkdirs()
                    }
                    try {
                        file!!.createNewFile()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                try {
                    // One JSON object per line, the form that init reads back.
                    FileWriter(file!!).use { it.write(joinToString("\n")) }
                } catch (e2: Exception) {
                    // Starting from 0, the recursion makes up to four write attempts in all
                    // (tryCount 0 to 3); the final log line runs after every failed attempt.
                    if (tryCount < 3) {
                        LogUtil.detail("adfurikun", "GlossomAdsFileBasedQueue cannot write " + file!!.getPath() + ", retry: " + tryCount)
                        flush(tryCount + 1)
                    }
                    LogUtil.detail("adfurikun", "GlossomAdsFileBasedQueue cannot write " + file!!.getPath())
                }

            }
        }
    }

    /**
     * An empty path here makes init skip reading.
     */
    val filePath: String
        get() {
            return if (file == null) {
                ""
            } else file!!.getPath() ?: ""
        }

    override val size: Int
        get() = super.size

    /**
     * Each mutation rewrites the entire file, so the cost of a call grows with the queue's length.
     */
    override fun remove(element: JSONObject): Boolean {
        val result = super.remove(element)
        flush()
        return result
    }

    override fun add(element: JSONObject): Boolean {
        val result = super.add(element)
        flush()
        return result
    }

    override fun offer(element: JSONObject): Boolean {
        val result = super.offer(element)
        flush()
        return result
    }

    /**
     * Also flushes, even though peek does not change the contents.
     */
    override fun peek(): JSONObject? {
        val result = super.peek()
        flush()
        return result
    }

    override fun poll(): JSONObject? {
        val result = super.poll()
        flush()
        return result
    }

    companion object {

        /**
         * Created on first getInstance; it holds each named queue for the life of the process.
         */
        private var queueRegistry: ConcurrentHashMap<String, GlossomAdsFileBasedQueue>? = null

        /**
         * Returns the cached queue for a name, creating it in the app cache dir on first use. It
         * returns null only when no instance exists yet and context is null. It is synchronized, so
         * two threads asking for the same name get the same queue.
         */
        @Synchronized
        fun getInstance(name: String, context: Context?): GlossomAdsFileBasedQueue? {
            if (queueRegistry == null) {
                queueRegistry = ConcurrentHashMap()
            }

            if (queueRegistry == null) {
                return null
            }

            if (queueRegistry!!.containsKey(name)) {
                val result = queueRegistry!![name]
                if (result != null) {
                    return result
                }
            }

            if (context == null) {
                return null
            }
            // Uses the application context's cache dir, so the file location does not depend on
            // which Context is passed.
            val queue = GlossomAdsFileBasedQueue(name, context.applicationContext.cacheDir.absolutePath)
            queueRegistry!![name] = queue
            return queue
        }
    }
}
