package promise

/**
 * A value that arrives later, or the error that stopped it. Steps added with then or recover run
 * on the thread that settles it (at once when it is already settled).
 */
class CacheResult<T> internal constructor() {
    private var done = false
    private var value: T? = null
    private var error: Throwable? = null
    private val steps = ArrayList<() -> Unit>()

    internal fun settle(value: T?, error: Throwable?) {
        val waiting: List<() -> Unit>
        synchronized(this) {
            // Only the first settle counts; later calls return without effect.
            if (done) return
            done = true
            this.value = value
            this.error = error
            // The steps are copied and run outside the lock. A step may then add steps or settle
            // other results without holding this monitor.
            waiting = ArrayList(steps)
            steps.clear()
        }
        waiting.forEach { it() }
    }

    /**
     * Queues the step until settled, or runs it at once. The check is made under the lock, so no
     * step is lost to a settle that happens at the same moment.
     */
    private fun whenDone(step: () -> Unit) {
        synchronized(this) {
            if (!done) {
                steps.add(step)
                return
            }
        }
        step()
    }

    /** Maps the value; a mapped CacheResult is waited for. An error passes by the mapper. */
    @Suppress("UNCHECKED_CAST")
    fun <R> then(mapper: Mapper<in T, *>): CacheResult<R> = chain { v, e -> if (e != null) throw e else mapper.map(v as T) }

    /** Combines the value or the error (the other one is null); a combined CacheResult is waited for. */
    fun <R> then(combiner: BiCombiner<in T?, in Throwable?, *>): CacheResult<R> = chain { v, e -> combiner.combine(v, e) }

    /** Maps an error to a value; a value passes by the mapper. */
    fun recover(mapper: Mapper<in Throwable, out T?>): CacheResult<T?> = chain { v, e -> if (e != null) mapper.map(e) else v }

    @Suppress("UNCHECKED_CAST")
    private fun <R> chain(step: (T?, Throwable?) -> Any?): CacheResult<R> {
        val next = CacheResult<R>()
        whenDone {
            try {
                // Value and error are set before done and never change afterwards.
                val result = step(value, error)
                // A CacheResult returned by a step is flattened: next settles with its outcome,
                // not with the result object.
                if (result is CacheResult<*>) {
                    val inner = result as CacheResult<R>
                    inner.whenDone { next.settle(inner.value, inner.error) }
                } else {
                    next.settle(result as R, null)
                }
            } catch (e: Throwable) {
                next.settle(null, e)
            }
        }
        return next
    }
}

/** A CacheResult that already holds the value (which may be null). */
fun <T> success(value: T?): CacheResult<T> = CacheResult<T>().apply { settle(value, null) }

/** Waits for both results and pairs their values; the first error fails the pair. */
fun <A, B> CacheResult<out A>.zip(other: CacheResult<out B>): CacheResult<Tuple<A, B>> =
    then(Mapper<A, CacheResult<Tuple<A, B>>> { a -> other.then(Mapper<B, Tuple<A, B>> { b -> Tuple(a, b) }) })
