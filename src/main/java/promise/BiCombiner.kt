package promise

/** A step that sees both the value and the error of a CacheResult (one of them is null). */
fun interface BiCombiner<A, B, R> {
    /**
     * Gets the value and the error; at most one is non-null.
     */
    fun combine(a: A, b: B): R
}
