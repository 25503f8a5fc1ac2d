package promise

/** The settling side of a CacheResult. */
class Deferred<T> internal constructor() {
    private val result = CacheResult<T>()

    /**
     * Only the first resolve or fail takes effect.
     */
    fun resolve(value: T) = result.settle(value, null)

    fun fail(error: Throwable) = result.settle(null, error)

    fun promise(): CacheResult<T> = result
}
