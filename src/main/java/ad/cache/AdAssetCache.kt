package ad.cache

import android.content.Context
import android.util.Pair
import endcard.EndCardAssets
import exception.AdException
import model.AdUnit
import promise.BiCombiner
import promise.CacheResult
import promise.Promises
import util.AdLog
import util.Downloader
import util.hash
import vast.VastErrorCode
import vast.VastErrorReporter
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The ads' files on disk: one directory per video (named by its url's hash) under the cache root,
 * holding the video, the end card, the on-playing HTML and their assets. A directory is counted
 * while ads use it; one that no ad uses is released.
 */
class AdAssetCache(context: Context) {
    /** The cache root. */
    var file: File? = File(context.cacheDir, DIRECTORY)

    /** Use count per cached directory path (shared by all caches). */
    val useCounts: ConcurrentHashMap<String, AtomicInteger> get() = sharedUseCounts

    /**
     * Points the root at this context's cache directory and creates it when it is absent.
     */
    fun init(context: Context) {
        file = File(context.cacheDir, DIRECTORY)
        file!!.mkdirs()
    }

    /** Releases the directories of the root that no ad uses. */
    fun clear() {
        // A null listing, when the root is missing or unreadable, releases nothing.
        file!!.listFiles(DirectoryFilter)?.forEach {
            // A path that was never counted is unused. A directory holding a download's part file
            // is kept even at zero.
            if ((useCounts[it.absolutePath]?.get() ?: 0) == 0 && canRelease(it)) release(it)
        }
    }

    /**
     * The key is a directory name under the root, either an ad id or a video url hash.
     */
    fun fileFor(key: String): File = File(file, key)

    /** Caches the ad's files into the directory file (its own one when null), the video too when key is given. */
    fun load(ad: AdUnit, context: Context, key: String?, file: File?): CacheResult<out Any> {
        // Without a directory the ad gets its own, named by its id. For example, ad 42 uses
        // <root>/42.
        val dir = file ?: fileFor(ad.id.toString())
        // The load uses its directory until it ends, so that no other load's clear releases it.
        val use = useCounts.getOrPut(dir.absolutePath) { AtomicInteger() }.apply { incrementAndGet() }
        // The steps chain in order: the directory step first, then the video or end card, then
        // images, then static resources.
        val created = Promises.async(CacheDirCreator<AdUnit>(this, context, dir, ad))
        // Without a video key only the end card is cached. With one, the video is cached and then
        // its companion ads.
        val withEndCard: CacheResult<AdUnit> = if (key == null) {
            created.then(EndCardMapper(this, context, dir))
        } else {
            created.then<AdUnit>(VideoMapper(this, context, key, dir)).then(CompanionAdMapper(this, context, dir))
        }
        // The last step ends this load's use on success and failure alike, then rethrows the
        // failure.
        return withEndCard.then<AdUnit>(ImageMapper(this, context, dir)).then<AdUnit>(StaticResourceMapper(this, context, dir))
            .then(BiCombiner<AdUnit?, Throwable?, AdUnit?> { v, e -> use.decrementAndGet(); if (e != null) throw e else v })
    }

    fun fetch(ad: AdUnit, context: Context): CacheResult<*> {
        // The directory is named by the video url's hash, so ads with the same video share one
        // directory and its use count.
        val videoUrlHash = ad.videoUrl.hash()
        return Promises.resolved(ad).then<Any>(CacheLoadFunction(this, context, videoUrlHash, fileFor(videoUrlHash)))
    }

    /** An ad without a video: only its HTML and assets are cached. */
    fun fetchFromCache(ad: AdUnit, context: Context): CacheResult<*> =
        Promises.resolved(ad).then<Any>(CacheLoadFunction(this, context, null, null))

    /** Ends one use of the directory, then releases the directories that no ad uses. */
    fun trimCache(dir: String?) {
        // dir must not be null. The use ends before clear, so a directory whose count just reached
        // zero is released in this same call.
        CacheReleaser(this, dir!!).run()
        clear()
    }

    /**
     * Points every url of the content at a local file in dir: the files stand for the urls, those
     * not there yet are to be downloaded, and the content is rewritten to the files.
     */
    fun parseEndCard(dir: String, content: String?, urls: Array<out String>): Triple<EndCardAssets, List<Pair<String, File>>, String> {
        // Null content gives empty text, but the files and downloads are still built from the
        // urls.
        var text = content ?: ""
        val files = ArrayList<File>()
        val downloads = ArrayList<Pair<String, File>>()
        // The longest urls first, so that a url within another one does not change it.
        for (url in urls.distinct().sortedByDescending { it.length }) {
            // Each file is named by its url's hash, so within dir the same url always maps to the
            // same file.
            val file = File(dir, url.hash())
            text = text.replace(url, "file://" + file.absolutePath)
            files.add(file)
            // A file that is already present counts as an asset but is not fetched again.
            if (!file.exists()) downloads.add(Pair.create(url, file))
        }
        return Triple(EndCardAssets(files), downloads, text)
    }

    object FileWriter {
        @JvmStatic
        fun write(tag: String, text: String?, file: File) {
            // Null text writes an empty file, and an existing file is overwritten.
            file.writeText(text ?: "")
            AdLog.debug("$tag: wrote ${file.absolutePath}")
        }
    }

    companion object {
        const val TAG = "AdAssetCache"
        private const val DIRECTORY = "ad_cache"
        private const val PART = ".part"
        private val sharedUseCounts = ConcurrentHashMap<String, AtomicInteger>()

        /** Downloads the url into the file, through a part file of its own that is renamed when complete. */
        @JvmStatic
        fun copy(url: String?, file: File) {
            // The random part name keeps concurrent downloads of the same file apart. The .part
            // suffix stops clear from releasing the directory in the meantime.
            val part = File("${file.path}.${UUID.randomUUID()}$PART")
            Downloader.save(url!!, part)
            // The target appears only once the download is complete. A failed rename throws
            // AdException.
            if (!part.renameTo(file)) throw AdException("Failed to move ${part.absolutePath}")
        }

        /** A directory can be released unless a download into it is under way. */
        @JvmStatic
        fun canRelease(file: File): Boolean = file.listFiles { f -> f.name.endsWith(PART) }.isNullOrEmpty()

        /**
         * Deletes the directory together with everything in it.
         */
        @JvmStatic
        fun release(file: File) {
            file.deleteRecursively()
            AdLog.debug("Released ${file.absolutePath}")
        }

        /** Downloads each (url, file); a failure reports the code to the ad's error url and throws. */
        @JvmStatic
        @Throws(AdException::class)
        fun downloadFiles(cache: AdAssetCache, files: List<Pair<String, File>>, dir: File, assets: EndCardAssets?,
                          ad: AdUnit, context: Context, vastErrorCode: VastErrorCode) {
            // Downloads run one by one on the calling thread. The first failure stops the rest,
            // and files already fetched stay on disk.
            for (pair in files) {
                if (!CacheFileTask<Unit>(pair.first, pair.second).call()) {
                    VastErrorReporter.reportError(context, ad.errorUrl, vastErrorCode)
                    throw AdException("Failed to download ${pair.first} into ${dir.absolutePath}")
                }
            }
            if (assets != null) AdLog.debug("${assets.files.size} assets cached in ${dir.absolutePath} under ${cache.file}")
        }

        /** Counts a use of the directory and releases the others that no ad uses. */
        @JvmStatic
        fun cleanUp(cache: AdAssetCache, dir: String) {
            // The first use creates the count at zero and raises it to 1. Counting comes before
            // clear, so this directory is not released by it.
            cache.useCounts.getOrPut(dir) { AtomicInteger() }.incrementAndGet()
            cache.clear()
        }

        /** Removes what unfinished downloads left in the ad's directory. */
        @JvmStatic
        fun clean(ad: AdUnit) {
            // A null path throws. A missing directory gives a null listing, and nothing is
            // deleted.
            File(ad.cacheDirectoryPath!!).listFiles { f -> f.name.endsWith(PART) }?.forEach { it.delete() }
        }

        @JvmStatic
        fun cacheCompanionAds(cache: AdAssetCache, ad: AdUnit, context: Context, dir: File): CacheResult<*> =
            Promises.async(HtmlEndCardTask<AdUnit>(cache, dir, ad, context))

        @JvmStatic
        fun cacheImages(cache: AdAssetCache, ad: AdUnit, context: Context, dir: File): CacheResult<*> =
            Promises.async(EndCardTask<AdUnit>(cache, ad, dir, context))

        @JvmStatic
        fun cacheStaticResources(cache: AdAssetCache, ad: AdUnit, context: Context, dir: File): CacheResult<*> =
            Promises.async(HtmlPlayingWriter<AdUnit>(cache, dir, ad, context))

        @JvmStatic
        fun cacheVideo(cache: AdAssetCache, ad: AdUnit, context: Context, videoUrlHash: String, dir: File): CacheResult<*> =
            Promises.async(VideoDownloadTask<AdUnit>(cache, dir, videoUrlHash, ad, context))
    }
}
