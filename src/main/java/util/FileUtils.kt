/*
 * Reads a whole file into one string, decoded as UTF-8.
 */
package util

import java.io.File

object FileUtils {
    @JvmStatic
    fun readFileText(file: File): String = file.readText()
}
