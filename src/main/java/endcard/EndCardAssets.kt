package endcard

import java.io.File

/** The local files that stand for the asset urls of an end card (or an on-playing HTML). */
class EndCardAssets(val files: List<File>)
