package promise

/** One step of a CacheResult chain: maps a value (to a value or to a further CacheResult). */
fun interface Mapper<T, R> {
    /**
     * May throw; the error then fails the mapped CacheResult.
     */
    fun map(t: T): R
}
