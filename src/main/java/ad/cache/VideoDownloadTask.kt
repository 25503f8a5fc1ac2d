/*
 * Downloads an ad's video into the cache directory as a Callable and times the download for
 * analytics. It then runs cache cleanup, stores the directory and video path on the AdUnit, and
 * returns that unit.
 */
package ad.cache

import android.content.Context
import android.util.Pair
import exception.AdException
import util.Analytics
import vast.VastErrorCode
import model.AdUnit
import java.io.File
import java.util.concurrent.Callable

internal class VideoDownloadTask<V>(
        private val cache: AdAssetCache,
        private val cacheDir: File,
        private val videoFileName: String,
        private val videoAd: AdUnit,
        private val context: Context
) : Callable<V> {

    @Throws(AdException::class)
    override fun call(): V {
        val parentCacheDir = cacheDir.absolutePath
        val fileToDownload: MutableList<Pair<String, File>> = ArrayList()
        val videoFile = File(parentCacheDir, videoFileName)
        // A file that already exists is not fetched again, so downloadFiles may receive an empty
        // list.
        if (!videoFile.exists()) {
            val videoPair = Pair.create(videoAd.videoUrl, videoFile)
            fileToDownload.add(videoPair)
        }

        val start = System.currentTimeMillis()
        AdAssetCache.downloadFiles(
            cache, fileToDownload, cacheDir,
            null, videoAd, context, VastErrorCode.TIMEOUT_OF_MEDIAFILE_URI
        )
        // Measures elapsed milliseconds around downloadFiles; for example, a start of 1000 and an
        // end of 3500 logs 2500.
        val videoDownloadTime = System.currentTimeMillis() - start
        Analytics.log("DownloadTimeEvent", videoDownloadTime)

        AdAssetCache.cleanUp(cache, parentCacheDir)

        videoAd.setCachePaths(parentCacheDir, videoFile.absolutePath)

        return videoAd as V
    }
}
