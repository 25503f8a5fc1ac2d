/*
 * A singleton FileFilter. Paths that do not exist are rejected too, since isDirectory is then
 * false.
 */
package ad.cache

import java.io.File
import java.io.FileFilter

/** Accepts only directories. */
internal object DirectoryFilter : FileFilter {
    override fun accept(file: File): Boolean = file.isDirectory
}
