/*
 * Makes CacheResults that are settled at once, settled later through a Deferred, or settled by a
 * task run on a shared cached thread pool.
 */
package promise

import java.util.concurrent.Callable
import java.util.concurrent.Executors

object Promises {
    private val executor = Executors.newCachedThreadPool()

    @JvmStatic
    fun <T> resolved(value: T): CacheResult<T> = deferred<T>().apply { resolve(value) }.promise()

    @JvmStatic
    fun <T> failed(error: Throwable): CacheResult<T> = deferred<T>().apply { fail(error) }.promise()

    @JvmStatic
    fun <T> deferred(): Deferred<T> = Deferred()

    /** Runs the task off the calling thread; its value or its exception settles the result. */
    @JvmStatic
    fun <T> async(task: Callable<T>): CacheResult<T> {
        val deferred = deferred<T>()
        // The pool runs the task on an idle or new thread, and steps chained before it finishes
        // then run on that thread.
        executor.execute {
            try {
                deferred.resolve(task.call())
            } catch (e: Throwable) {
                deferred.fail(e)
            }
        }
        return deferred.promise()
    }
}
