package filename

/** Names of an ad's cached files. */
object VideoFileNames {
    /** The main HTML of an ad that has no video. */
    @JvmStatic
    fun fileName(id: Int): String = "video_$id.html"
}
